package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class DeviceInfoFrame extends Frame {
    public String deviceName;
    public int productType;

    @Override
    public boolean matches(Frame frame) {
        return false;
    }

    @Override
    public void parseBody(byte[][] bArr) {
        setType(FrameType.FrameDeviceInfo);
        byte[] bArr2 = bArr[0];
        byte[] bArr3 = bArr[1];
        byte[] bArr4 = bArr[2];
        this.primaryByte = bArr2[0];
        this.secondaryByte = bArr3[0];
        this.payloadValue = ByteUtils.bytesToInt(bArr4);
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameDeviceInfo);
        // The product type is one unsigned byte from chars 8-9.
        this.productType = Integer.parseInt(str.substring(8, 10), 16);
        // The name is decoded from char 22 to the end of the text; chars 10-21 are not read.
        this.deviceName = ByteUtils.hexToString(str.substring(22));
    }
}
