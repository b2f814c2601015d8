package io.meltedor.enterprise.webrtc;

import org.red5.server.api.scope.IScope;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;

public class WebRTCApplication extends MelteDorApplicationAdapter {

	private DataChannelRouter dataChannelRouter;

	@Override
	public boolean appStart(IScope app) {
		dataChannelRouter = new DataChannelRouter(getAppSettings());
		return super.appStart(app);
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}
}
