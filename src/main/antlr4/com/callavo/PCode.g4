grammar PCode;

// One command a line; blank lines are allowed.
program : (comando? NEWLINE)* comando? EOF ;

comando : LABEL | ID valor? ;

valor : NUMBER | STRING | ADDRESS | BOOL | DATA_TYPE | CHAR | ID ;

NUMBER : '-'? [0-9]+ ('.' [0-9]+)? ;
ADDRESS : '&' [0-9]+ ;
DATA_TYPE : 'int' | 'float' | 'long' | 'double' | 'string' | 'boolean' | 'char' ;
BOOL : 'true' | 'false' ;
LABEL : NAME ':' ;
ID : NAME ;
CHAR : '\'' ~['\r\n] '\'' ;
NEWLINE : '\r'? '\n' ;
STRING : '"' ~["\r\n]* '"' ;
WS : [ \t]+ -> skip ;

fragment NAME : [a-zA-Z_] [a-zA-Z0-9_]* ;
