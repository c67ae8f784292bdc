/*
 * Shared constants: 4:3 and 16:9 aspect ratios as doubles, two string keys and a request code.
 */
package com.belnofen.my_ai.utils;

public interface CameraConstant {
	double RATIO_4_3_VALUE = (double) 4 / 3;
	double RATIO_16_9_VALUE = (double) 16 / 9;
	String CAMERA_PARAM_KEY = "camera_param_key";
	String PICTURE_PATH_KEY = "picture_path_key";
	int REQUEST_CODE = 0x1010;
}
