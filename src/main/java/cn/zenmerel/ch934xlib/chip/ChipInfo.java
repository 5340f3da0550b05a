/*
 * Carries the result of endpoint detection for one device: its chip type, the chosen interface,
 * four endpoints and, once read, the concrete model. ChipDetector fills the endpoints first and
 * sets the remaining fields only when isComplete holds. ChipInitializer later sends commands
 * through the control-out endpoint and sets the model.
 */
package cn.zenmerel.ch934xlib.chip;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * 这代表了受支持的设备
 */
public class ChipInfo {

    private ChipType chipType;

    private UsbDevice device;

    /**
     * Set by ChipDetector to the interface at which the four endpoints became complete.
     */
    private UsbInterface usbInterface;
    /**
     * Null until ChipInitializer.readModel runs.
     */
    private ChipModel model;
    private UsbEndpoint bulkOutEp;
    private UsbEndpoint bulkInEp;
    private UsbEndpoint ctrlOutEp;
    private UsbEndpoint ctrlInEp;


    public ChipType getChipType() {
        return chipType;
    }

    public void setChipType(ChipType usbVersion) {
        this.chipType = usbVersion;
    }

    public UsbDevice getDevice() {
        return device;
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public UsbInterface getInterface() {
        return usbInterface;
    }

    public void setInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    public UsbEndpoint getBulkOut() {
        return bulkOutEp;
    }

    public void setBulkOut(UsbEndpoint bulkOutEp) {
        this.bulkOutEp = bulkOutEp;
    }

    public UsbEndpoint getBulkIn() {
        return bulkInEp;
    }

    public void setBulkIn(UsbEndpoint bulkInEp) {
        this.bulkInEp = bulkInEp;
    }

    public UsbEndpoint getCtrlOut() {
        return ctrlOutEp;
    }

    public void setCtrlOut(UsbEndpoint ctrlOutEp) {
        this.ctrlOutEp = ctrlOutEp;
    }

    public UsbEndpoint getCtrlIn() {
        return ctrlInEp;
    }

    public void setCtrlIn(UsbEndpoint ctrlInEp) {
        this.ctrlInEp = ctrlInEp;
    }

    /**
     * True only when all four endpoints are non-null; the interface, device and type are not
     * checked.
     */
    public boolean isComplete() {
        return bulkInEp != null &&
                bulkOutEp != null &&
                ctrlInEp != null &&
                ctrlOutEp != null;
    }

    public ChipModel getModel() {
        return model;
    }

    public void setModel(ChipModel model) {
        this.model = model;
    }

    @Override
    public String toString() {
        // Reads the number of each endpoint, so it throws NullPointerException unless isComplete
        // is true.
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", bulkEpOut=" + bulkOutEp.getEndpointNumber() +
                ", bulkEpIn=" + bulkInEp.getEndpointNumber() +
                ", ctrlEpOut=" + ctrlOutEp.getEndpointNumber() +
                ", ctrlEpIn=" + ctrlInEp.getEndpointNumber() +
                '}';
    }
}
