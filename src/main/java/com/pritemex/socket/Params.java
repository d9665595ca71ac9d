/*
 * Bean for a request's params: the peripheral's address as sent in didDiscoverPeripheral, a name
 * and a message text; any field missing from the JSON stays null.
 */
package com.pritemex.socket;

/**
 * The params of a JSON-RPC message as ServerSocket parses them (fastjson bean).
 */
public class Params {
    private String peripheralId;
    private String name;
    private String message;

    public String getPeripheralId() {
        return peripheralId;
    }

    public void setPeripheralId(String peripheralId) {
        this.peripheralId = peripheralId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
