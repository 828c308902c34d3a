/*
 * Sparse memory of tagged values keyed by long address: store writes or replaces a cell, load
 * reads it, and free removes it, with load and free rejecting unknown addresses. getMemory returns
 * the live map, so changes made through it are seen by all three methods.
 */
package com.callavo.interpreter;

import java.util.HashMap;
import java.util.Map;

public class MemoryManager {

    private final Map<Long, DataTypeFlag> memoryMap;

    public MemoryManager() {
        memoryMap = new HashMap<>();
    }

    public Map<Long, DataTypeFlag> getMemory() {
        return memoryMap;
    }

    public void store(long address, DataTypeFlag data) {
        if (!memoryMap.containsKey(address)) {
            memoryMap.put(address, data);
        } else {
            free(address);
            memoryMap.put(address, data);
        }
    }

    public DataTypeFlag load(long address) {
        DataTypeFlag cell = memoryMap.get(address);
        // A cell stored as null also fails here.
        if (cell != null) {
            return cell;
        } else {
            throw new IllegalArgumentException("Endereço de memória inválido: " + address);
        }
    }

    public void free(long address) {
        if (memoryMap.containsKey(address)) {
            memoryMap.remove(address);
        } else {
            throw new IllegalArgumentException("Endereço de memória inválido: " + address);
        }
    }
}
