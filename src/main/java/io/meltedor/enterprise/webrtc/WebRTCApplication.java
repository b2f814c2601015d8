package io.meltedor.enterprise.webrtc;

import org.red5.server.api.scope.IScope;

import io.meltedor.MelteDorApplicationAdapter;
import io.meltedor.datastore.db.DataStore;
import io.meltedor.datastore.db.IDataStoreFactory;
import io.meltedor.enterprise.plugin.ClusterStreamFetcher;
import io.meltedor.enterprise.webrtc.datachannel.DataChannelRouter;
import io.meltedor.plugin.api.IClusterStreamFetcher;
import io.meltedor.webrtc.api.IWebRTCAdaptor;
import io.vertx.core.Vertx;

public class WebRTCApplication extends MelteDorApplicationAdapter {

	private DataChannelRouter dataChannelRouter;

	private IWebRTCAdaptor webRTCAdaptor;

	@Override
	public boolean appStart(IScope app) {
		dataChannelRouter = new DataChannelRouter(getAppSettings());
		return super.appStart(app);
	}

	public DataChannelRouter getDataChannelRouter() {
		return dataChannelRouter;
	}

	public DataStore getDataStore() {
		return ((IDataStoreFactory) getScope().getContext().getApplicationContext().getBean("dataStoreFactory")).getDataStore();
	}

	public Vertx getVertx() {
		return (Vertx) getScope().getContext().getApplicationContext().getBean("vertxCore");
	}

	public IWebRTCAdaptor getWebRTCAdaptor() {
		return webRTCAdaptor;
	}

	public void setWebRTCAdaptor(IWebRTCAdaptor webRTCAdaptor) {
		this.webRTCAdaptor = webRTCAdaptor;
	}

	/**
	 * For plugins: gets them the packets of streams published on other nodes of the cluster
	 */
	public IClusterStreamFetcher createClusterStreamFetcher() {
		return new ClusterStreamFetcher(this);
	}
}
