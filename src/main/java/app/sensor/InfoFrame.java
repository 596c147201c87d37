/*
 * Parses an info frame from hex text into a firmware version and major and minor values. Major and
 * minor are kept as decimal strings and default to empty. matches compares two info frames on
 * whichever identifiers both of them have.
 */
package app.sensor;

import model.FrameType;
import android.text.TextUtils;

public class InfoFrame extends Frame {
    private String deviceId = "";
    private int firmwareVersion;
    private String major = "";
    private String minor = "";

    @Override
    public boolean matches(Frame frame) {
        // With major and minor present on both frames, both must be equal. Otherwise equal majors
        // match if both frames have one, and failing that, equal minors match if both have one.
        // For example, majors 1 and 1 with one minor empty match, while majors 1 and 2 with an
        // empty minor do not.
        if (frame.getType() == getType()) {
            InfoFrame infoFrame = (InfoFrame) frame;
            if (TextUtils.isEmpty(this.major) || TextUtils.isEmpty(infoFrame.getMajor()) || TextUtils.isEmpty(this.minor) || TextUtils.isEmpty(infoFrame.getMinor())) {
                if (TextUtils.isEmpty(this.major) || TextUtils.isEmpty(infoFrame.getMajor())) {
                    if (!TextUtils.isEmpty(this.minor) && !TextUtils.isEmpty(infoFrame.getMinor())) {
                        return this.minor.equals(infoFrame.getMinor());
                    }
                } else if (this.major.equals(infoFrame.getMajor())) {
                    return true;
                }
                return false;
            } else if (this.major.equals(infoFrame.getMajor()) && this.minor.equals(infoFrame.getMinor())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parseText(String str) {
        super.parseText(str);
        setType(FrameType.FrameInfo);
        // Shorter text keeps the defaults: the firmware version needs 8 characters, and major and
        // minor need at least 28, though they read only characters 8–15.
        if (str.length() >= 8) {
            this.firmwareVersion = Integer.parseInt(str.substring(4, 8), 16);
        }
        if (str.length() >= 28) {
            // Hex 000A becomes "10", so matches compares decimal text.
            this.major = String.valueOf(Integer.parseInt(str.substring(8, 12), 16));
            this.minor = String.valueOf(Integer.parseInt(str.substring(12, 16), 16));
        }
    }

    public String getMajor() {
        return this.major;
    }

    public String getMinor() {
        return this.minor;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
