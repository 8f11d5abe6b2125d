/*
 * String names shared by the video code, grouped by prefix: camera and device keys, TVR30 keys,
 * PTZ commands and directions, presets, stream bandwidth and picture settings.
 */
package styx.mobile.video;

public final class Constants {
    /**
     * The private constructor keeps this holder from being instantiated.
     */
    private Constants() {}

    public static final String CAMERA_KEY_CHANNEL = "cameraNumber";
    public static final String CAMERA_KEY_ID = "id";
    public static final String CAMERA_KEY_URL = "url";

    public static final String DEVICE_KEY_HOST = "host";
    public static final String DEVICE_KEY_PORT = "port";
    public static final String DEVICE_KEY_PASS = "password";
    public static final String DEVICE_KEY_USER = "username";
    public static final String DEVICE_KEY_TYPE = "type";

    public static final String DEVICE_BANDWIDTH = "deviceChannel";

    public static final String TVR30_CAMERA_TITLE_KEY = "CAMERA_TITLE";
    public static final String TVR30_CAMERA_COUNT_KEY = "CHANNELS";
    public static final String TVR30_MODEL_ID_KEY = "MODEL_ID";
    public static final String TVR30_DOME_ID_KEY = "DOME_ID";
    public static final String TVR30_DOME_PROTOCOL_KEY = "DOME_PROTOCOL";

    /**
     * From here down the fields are static but not final, so any code can reassign them at run
     * time. The keys above are compile-time constants.
     */
    public static String PTZ_MOVE_COMMAND_KEY = "move";
    public static String PTZ_MOVE_LEFT_COMMAND = "left";
    public static String PTZ_MOVE_RIGHT_COMMAND = "right";
    public static String PTZ_MOVE_UP_COMMAND = "up";
    public static String PTZ_MOVE_DOWN_COMMAND = "down";
    public static String PTZ_ZOOM_COMMAND_KEY = "rzoom";
    public static String PTZ_IRIS_COMMAND_KEY = "iris";
    public static String PTZ_FOCUS_COMMAND_KEY = "focus";
    public static String PTZ_STOP_COMMAND_KEY = "stop";

    public static String PRESET_GO_PRESET = "goPreset";
    public static String PRESET_SET_PRESET = "setPreset";

    public static String STREAM_BANDWIDTH_SET = "bandwidthSet";

    public static String CAMERA_BRIGHTNESS = "brightness";
    public static String CAMERA_CONTRAST = "contrast";
    public static String CAMERA_SATURATION = "saturation";
    public static String CAMERA_HUE = "hue";


}
