package io.meltedor.statistic.type;

public class WebRTCAudioSendStats {
}
