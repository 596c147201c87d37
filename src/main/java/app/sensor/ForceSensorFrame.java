package app.sensor;

import model.FrameType;
import util.ByteUtils;

public class ForceSensorFrame extends Frame {
    private int forceRange;
    private int forceValue;

    @Override
    public void parseBody(byte[][] bArr) {
        // Base parsing runs first; the assignments below take effect after it.
        super.parseBody(bArr);
        setType(FrameType.FrameForceSensor);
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
        setType(FrameType.FrameForceSensor);
        // forceValue is one byte from chars 8-9 and forceRange is two bytes from chars 10-13, both
        // unsigned.
        this.forceValue = Integer.parseInt(str.substring(8, 10), 16);
        this.forceRange = Integer.parseInt(str.substring(10, 14), 16);
    }
}
