package com.pritemex.socket;

import android.app.Activity;
import android.util.Log;

import com.pritemex.R;

import java.net.URI;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ClientManager {
    private ClientSocket clientSocket=null;

    //打开连接
    public boolean Open(Activity activity){
        try {
            clientSocket = new ClientSocket(new URI("ws://127.0.0.1:20110"));

            String STORETYPE = "BKS";
            String STOREPASSWORD = "123456";
            String KEYPASSWORD = "123456";

            // The BKS keystore from the raw resource ssl feeds both the key managers and the trust
            // managers of the TLS context.
            KeyStore ks = KeyStore.getInstance(STORETYPE);
            ks.load(activity.getResources().openRawResource(R.raw.ssl),
                    STOREPASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, KEYPASSWORD.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(ks);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            sslContext.getSocketFactory();
            clientSocket.connect();

            // ServerSocket ignores the text test and does not answer it.
            if (clientSocket.isOpen()) {
                clientSocket.send("test");
            }

            Log.i("TAG","Open ClientSocket Success...");
            // True means no exception was thrown, whether or not the connection is open yet.
            return true;
        } catch (Exception e) {
            Log.i("TAG","Open Failed...");
            e.printStackTrace();
            return false;
        }
    }

    //发送消息
    public boolean Send(String msg){
        try {
            // If Open was never called, clientSocket is null and the exception is caught, giving
            // false. A client that is not open gives true with nothing sent.
            if (clientSocket.isOpen()) {
                clientSocket.send("ReadBluetoothDataRet:"+msg);
            }

            return true;
        } catch (Exception e) {
            Log.i("TAG","Send Failed...");
            e.printStackTrace();
            return false;
        }


    }
}
