package cn.zenmerel.ch934xlib.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Keeps one UsbRequest and buffer for each endpoint, so that read loops can match a finished
 * request to its data.
 */
public interface UsbEndpointManager {
    /**
     * 初始化端点
     * @param connection connection for open devices
     * @param endpoint Bulk Endpoint to which the request is queued
     * @throws Exception 端点初始化失败
     */
    void initEndpoint(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) throws Exception;

    /**
     * 获取对象端点的USB请求
     * @param endpoint endpoint of Bulk
     * @return Returns the USB request to which the endpoint corresponds
     */
    UsbRequest getRequest(@NonNull UsbEndpoint endpoint);

    /**
     * 重置端点状态
     * @param endpoint bulk端点对象
     */
    void resetBuffer(@NonNull UsbEndpoint endpoint);

    /**
     * Returns the buffer of the request queued on the endpoint; its position is the number of
     * bytes received.
     */
    ByteBuffer getBuffer(@NonNull UsbEndpoint endpoint);
}
