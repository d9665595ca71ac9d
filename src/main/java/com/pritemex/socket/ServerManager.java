/*
 * Owns a single ServerSocket. Start builds one whose onStart and onError release a latch, so the
 * caller blocks until the port is bound, binding fails or five seconds pass. A failed or timed-out
 * start stops the socket and returns false. Stop clears the field, so calling it again does
 * nothing. SendMessageToUser is how BleManager sends scan results to one connection.
 */
package com.pritemex.socket;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;

/**
 * Runs the ServerSocket bridge on 127.0.0.1 and sends its answers to the connections.
 */
public class ServerManager {
    private ServerSocket serverSocket=null;

    //启动服务，等到端口绑定成功或失败（端口被占用时返回false）
    public boolean Start(int port, Activity activity){
        final CountDownLatch latch=new CountDownLatch(1);
        // A one-element array, so the anonymous subclass can set a flag that the enclosing method
        // reads afterwards.
        final boolean[] bound={false};
        try {
            serverSocket=new ServerSocket(this, port, activity){
                @Override
                public void onStart() {
                    bound[0]=true;
                    latch.countDown();
                }

                @Override
                public void onError(WebSocket conn, Exception ex) {
                    super.onError(conn, ex);
                    //conn为null表示服务本身出错（如绑定失败）
                    if(conn==null){
                        latch.countDown();
                    }
                }
            };
            //上次连接留下的TIME_WAIT不妨碍重新绑定
            serverSocket.setReuseAddr(true);
            serverSocket.start();
            // The result of await is ignored: a timeout leaves bound false and is treated as a
            // failure.
            latch.await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.i("TAG","Start Failed...");
            e.printStackTrace();
        }
        if(!bound[0]){
            Stop();
            return false;
        }
        Log.i("TAG","Start ServerSocket Success...");
        return true;
    }

    //停止服务，可重复调用
    public void Stop(){
        if(serverSocket==null){
            return;
        }
        try {
            serverSocket.stop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serverSocket=null;
    }

    //发送消息给特定的连接
    public void SendMessageToUser(WebSocket conn, String msg){
        // A null or closed connection is skipped, so a scan result that arrives after the
        // requester has left is dropped.
        if(conn!=null && conn.isOpen()){
            conn.send(msg);
        }
    }

    //连接关闭
    public void UserLeave(WebSocket conn){
        Log.i("TAG","Some one Leave...");
    }
}
