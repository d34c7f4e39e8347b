/*
 * Finish it, optionally with duration and volumes, or cancel.
 */
package com.alibaba.wukong.im;

import java.util.List;

/**
 * 流式语音消息的控制
 */
public interface AudioStreamController {

    void finish();

    void finish(long duration, List<Integer> volumns);

    void cancel();
}
