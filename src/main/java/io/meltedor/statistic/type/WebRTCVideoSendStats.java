package io.meltedor.statistic.type;

public class WebRTCVideoSendStats {
}
