package com.pritemex.socket;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.pritemex.SysCS;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ServerSocket extends WebSocketServer {

    private ServerManager _serverManager;
    private BleManager _bleManager;
    private Activity myActivity=null;

    public ServerSocket(ServerManager serverManager, int port, Activity activity) throws UnknownHostException {
        super(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        _serverManager=serverManager;
        myActivity=activity;
        _bleManager=new BleManager(activity, serverManager);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.i("TAG","Some one Connected...");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        // The connection is removed through ServerManager whether the client or the server closed
        // it.
        _serverManager.UserLeave(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.i("TAG","OnMessage:"+message);

        if(message.equals("test")){
            return;
        }

        //包含ReadBluetoothDataRet的消息表示是蓝牙串口通讯接收到的回复，马上返回给APP
        int iReadWz=message.indexOf("ReadBluetoothDataRet");
        if(iReadWz>-1){
            // A fixed notification with message 00 goes out first, whether or not the data below
            // parses.
            String parame0="{\"peripheralId\":\"AA\",\"name\":\"BB\",\"message\":\"00\"}";
            String msg0="{\"jsonrpc\":\"2.0\",\"method\":\"characteristicDidChange\",\"params\":"+parame0+"}";

            //发送消息给APP（发送给特定的连接）
            _serverManager.SendMessageToUser(conn, msg0);

            //去掉"ReadBluetoothDataRet:"前缀
            String sReadData=message.substring(21, message.length());
            // The data after the 21-character prefix is split on spaces, and only exactly 8 tokens
            // are forwarded, with the fifth token as the message. For example,
            // ReadBluetoothDataRet:a b c d 3F f g h sends message 3F.
            String[] str=sReadData.split(" ");
            if(str.length==8){
                String sData=str[4];

                String sName= SysCS.GetXTCS(myActivity,"bluetoothname");

                String peripheralId=SysCS.GetXTCS(myActivity,"bluetoothaddress");

                String parame="{\"peripheralId\":\""+peripheralId+"\",\"name\":\""+sName+"\",\"message\":\""+sData+"\"}";
                String msg="{\"jsonrpc\":\"2.0\",\"method\":\"characteristicDidChange\",\"params\":"+parame+"}";

                //发送消息给APP（发送给特定的连接）
                _serverManager.SendMessageToUser(conn, msg);
            }



        }
        else{
            int iParamsWz=message.indexOf("params");
            int iIdWz=message.indexOf("id");
            // This cuts out the raw params value by position. The +8 skips params plus its closing
            // quote and colon, and the -2 drops the comma and quote before id. For
            // {"method":"write","params":{"message":"1201"},"id":7} it yields {"message":"1201"},
            // so params must come before id, with no earlier id text.
            String params=message.substring(iParamsWz+8,iIdWz-2);

            // Replacing the params text with "ok" lets fastjson map the envelope to MsgObj. Each
            // method parses params separately.
            MsgObj msgObj = JSONObject.parseObject(message.replace(params,"\"ok\""), MsgObj.class);

            if (msgObj.getMethod().equals("discover")) {
                _bleManager.scanLeDevice(conn);
            }
            else if (msgObj.getMethod().equals("connect")) {
                String requestID=msgObj.getId().toString();
                Params paramsObj=JSONObject.parseObject(params,Params.class);

                String peripheralId = paramsObj.getPeripheralId();

                //连接设备，并取回蓝牙名称
                String sName=_bleManager.connectLeDevice(peripheralId);


                // The reply echoes the request id so the client can match it. It is sent only when
                // connectLeDevice returns a non-empty name.
                String parame="{\"peripheralId\":\""+peripheralId+"\",\"name\":\""+sName+"\",\"rssi\":100}";
                String msg ="{\"jsonrpc\":\"2.0\",\"ok\":\"didConnect\",\"params\":"+parame+",\"id\":"+requestID+"}";

                //发送消息给APP（发送给特定的连接）
                if(!sName.equals("")){
                    _serverManager.SendMessageToUser(conn, msg);
                }
            }
            else if (msgObj.getMethod().equals("disconnect")) {
                _bleManager.disconnectLeDevice();
            }
            else if (msgObj.getMethod().equals("read")) {
                String requestID=msgObj.getId().toString();


                String sName= SysCS.GetXTCS(myActivity,"bluetoothname");

                String peripheralId=SysCS.GetXTCS(myActivity,"bluetoothaddress");

                // Stripping brackets and backslashes turns an array-wrapped or escaped params
                // value into one JSON object for Params.
                params=params.replace("[","");
                params=params.replace("]","");
                params=params.replace("\\","");
                Params paramsObj = JSONObject.parseObject(params, Params.class);
                String sData=paramsObj.getMessage();


                //直接模拟回复
                String parame="{\"peripheralId\":\""+peripheralId+"\",\"name\":\""+sName+"\",\"message\":\"00\"}";
                // The reply uses the stored name and address with message 00 and reads nothing
                // from the device.
                String msg ="{\"jsonrpc\":\"2.0\",\"method\":\"characteristicDidChange\",\"params\":"+parame+"}";

                //发送消息给APP（发送给特定的连接）
                _serverManager.SendMessageToUser(conn, msg);
            }
            else if (msgObj.getMethod().equals("write")) {
                String requestID=msgObj.getId().toString();

                // The didWrite acknowledgment uses fixed name and peripheralId values and goes out
                // before the data is written.
                String sName="pritemex";
                String peripheralId="pritemex-s";

                String parame="{\"peripheralId\":\""+peripheralId+"\",\"name\":\""+sName+"\",\"rssi\":100}";
                String msg ="{\"jsonrpc\":\"2.0\",\"ok\":\"didWrite\",\"params\":"+parame+",\"id\":"+requestID+"}";

                //发送消息给APP（发送给特定的连接）
                _serverManager.SendMessageToUser(conn, msg);

                params=params.replace("[","");
                params=params.replace("]","");
                params=params.replace("\\","");
                Params paramsObj = JSONObject.parseObject(params, Params.class);

                String sData=paramsObj.getMessage();
                //发送串口写操作命令
                _bleManager.writeLeDevice(sData);

                // After 1201, 1202, 1203 or 1701 is written, 2001 is also written and a read is
                // started. Other codes are written alone.
                if(sData.equals("1201") || sData.equals("1202") || sData.equals("1203") || sData.equals("1701")){
                    _bleManager.writeLeDevice("2001");
                    _bleManager.readLeDevice();
                }


            }
            else{
                // Any other method is answered with didDiscoverPeripheral, echoing the raw params
                // text.
                String msg ="{\"jsonrpc\":\"2.0\",\"method\":\"didDiscoverPeripheral\",\"params\":"+params+"}";

                //发送消息给APP（发送给特定的连接）
                _serverManager.SendMessageToUser(conn, msg);
            }
        }

    }
    /**
     * Binary frames are only logged and get no reply.
     */
    @Override
    public void onMessage( WebSocket conn, ByteBuffer message ) {
        Log.i("TAG","OnMessage:"+message.toString());

    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        Log.i("TAG","Socket Exception:"+ex.toString());
    }

    @Override
    public void onStart() {
    }

}
