/*
 * Runs a host end to end against the servlet stub: it starts the stub with peer-to-peer sharing
 * off, opens an HTTP connection and a ViewerPullConnection on one end of a meeting channel pair,
 * and sends screen grabs of the top left of the screen. The calls go in this order: init,
 * getAppshareParameters, sharingStarted, the header, the grabbed updates, then sharingStopped,
 * destroy and the servlet's stop.
 */
package com.ibm.collaboration.realtime.appshare.example;

import com.ibm.collaboration.realtime.appshare.connection.HTTPConnection;
import com.ibm.collaboration.realtime.appshare.connection.ViewerPullConnection;
import com.ibm.collaboration.realtime.appshare.host.ScreenRegionSelector;
import com.ibm.collaboration.realtime.appshare.host.Update;
import com.ibm.collaboration.realtime.appshare.host.UpdateContext;
import com.ibm.collaboration.realtime.appshare.host.grabbers.DefaultRegionGrabber;
import com.ibm.collaboration.realtime.appshare.stubs.AppshareServletStub;
import com.ibm.collaboration.realtime.appshare.stubs.MeetingChannelStub;
import com.ibm.sametime.appshare.model.EffectiveNetworkBandwidth;

import java.awt.Point;
import java.util.Properties;

/**
 * Plays the host program's part: shares the top left of the screen with pulling viewers through
 * the servlet stand-in, which prints each request it takes.
 */
public class HostExample {
	public static void main(String[] args) throws Exception {
		Properties servletParameters = new Properties();
		servletParameters.put("sharingP2PAllowed", Boolean.FALSE);
		servletParameters.put("perfMaxBandwidth", 200000);
		servletParameters.put("perfBandwidthInterval", 1000);
		// The servlet is given the same token that the connection later sends as its LtpaToken.
		AppshareServletStub servlet = new AppshareServletStub(servletParameters, "token-1");
		String servletUrl = servlet.start();

		Properties connectionProperties = new Properties();
		connectionProperties.put("LtpaToken", "token-1");
		connectionProperties.put("JSessionID", "session-cookie-1");
		connectionProperties.put("bandwidthTracker", new EffectiveNetworkBandwidth());
		HTTPConnection http = new HTTPConnection(servletUrl, connectionProperties);
		ViewerPullConnection connection = new ViewerPullConnection(MeetingChannelStub.pair("host", "server")[0], http, "host",
				connectionProperties);
		connection.init();

		Properties parameters = connection.getAppshareParameters();
		System.out.println("parameters: " + parameters);
		connection.sharingStarted(parameters);
		// With 320 by 240 pixels cut into 2 rows and 2 columns, ScreenRegionSelector grabs four
		// regions of 160 by 120.
		UpdateContext context = new UpdateContext("user-1", "meeting-1", "session-1", 320, 240, 2, 2);
		// The header goes out before any image, so the layout is sent first.
		connection.sendUpdate(new Update(context));

		DefaultRegionGrabber grabber = new DefaultRegionGrabber();
		grabber.setRegionSelector(new ScreenRegionSelector(context, new Point(0, 0)));
		Update update;
		// A null update is asked for again at once; the loop ends only on an end-of-transaction
		// update.
		do {
			update = grabber.getImageUpdate();
			if (update != null) {
				System.out.println("grabbed an update of type " + update.getType());
				connection.sendUpdate(update);
			}
		} while (update == null || update.getType() != Update.TYPE_END_TRANSACTION);

		// The queue posts on its own thread; give it time before stopping.
		Thread.sleep(1000);
		connection.sharingStopped(true);
		connection.destroy();
		servlet.stop();
	}
}
