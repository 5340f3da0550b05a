/*
 * Receives a block of bytes with its size and port number.
 */
package cn.zenmerel.ch934xlib.callback;

/**
 * descri: 接收数据的回调接口
 */
public interface IDataCallback {
    public void onData(int portNum, byte[] data, int size);
}
