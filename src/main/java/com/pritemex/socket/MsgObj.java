/*
 * Bean with getter and setter pairs that fastjson fills from an incoming request, one field for
 * each JSON-RPC member.
 */
package com.pritemex.socket;

/**
 * A JSON-RPC message as ServerSocket parses it (fastjson bean).
 */
public class MsgObj {
    private String jsonrpc;
    private String method;
    /**
     * params is kept as a string, so its object is not split into fields here.
     */
    private String params;
    /**
     * An Integer, so a message without an id, such as a notification, leaves it null.
     */
    private Integer id;

    public String getJsonrpc() {
        return jsonrpc;
    }

    public void setJsonrpc(String jsonrpc) {
        this.jsonrpc = jsonrpc;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
