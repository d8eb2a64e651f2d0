package cn.net.zalvotia.clamptablelibrary.entity;

/**
 * One reading as listed and saved: its value text, unit name and time.
 */
public class BleData {
    private String value;
    private String type;
    private String time;

    public BleData(String value, String type, String time) {
        this.value = value;
        this.type = type;
        this.time = time;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "BleData{value='" + value + "', type='" + type + "', time='" + time + "'}";
    }
}
