/*
 * YouTube Data API calls for a live session. getLiveEvents creates a broadcast with the live
 * title, description and privacy, creates an RTMP stream at the live resolution, binds the two and
 * returns the stream's ingestion info (server address and stream name). The broadcast's watch
 * address is kept in GlobalValue.LiveAddress, which the pre-live dialog shares.
 */
package com.renlavio.cloneryk;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;

import java.io.IOException;
import java.util.Arrays;

public class YouTubeApi {

	/**
	 * Indexed by GlobalValue.iLivePrivacy, in the order of the live settings' privacy list.
	 */
	static final String[] PRIVACY = {"public", "unlisted", "private"};
	/**
	 * Indexed by GlobalValue.iLiveRes, in the order of the live resolution list.
	 */
	static final String[] RESOLUTION = {"1080p", "720p", "480p"};

	/**
	 * The broadcast starts and stops with the stream, since nothing else moves it to live.
	 * Throws the client's IOException (UserRecoverableAuthIOException when consent is needed).
	 */
	public static IngestionInfo getLiveEvents(GlobalValue global, YouTube youtube, String title,
			String description, int privacy) throws IOException {
		LiveBroadcast broadcast = new LiveBroadcast()
				.setSnippet(new LiveBroadcastSnippet().setTitle(title).setDescription(description)
						.setScheduledStartTime(new DateTime(System.currentTimeMillis())))
				.setStatus(new LiveBroadcastStatus().setPrivacyStatus(PRIVACY[privacy]))
				.setContentDetails(new LiveBroadcastContentDetails().setEnableAutoStart(true).setEnableAutoStop(true));
		broadcast = youtube.liveBroadcasts().insert(Arrays.asList("snippet", "status", "contentDetails"), broadcast).execute();

		LiveStream stream = new LiveStream()
				.setSnippet(new LiveStreamSnippet().setTitle(title))
				.setCdn(new CdnSettings().setIngestionType("rtmp").setResolution(RESOLUTION[global.iLiveRes]).setFrameRate("30fps"));
		stream = youtube.liveStreams().insert(Arrays.asList("snippet", "cdn"), stream).execute();

		youtube.liveBroadcasts().bind(broadcast.getId(), Arrays.asList("id", "contentDetails"))
				.setStreamId(stream.getId()).execute();
		global.LiveAddress = "https://www.youtube.com/watch?v=" + broadcast.getId();
		return stream.getCdn().getIngestionInfo();
	}
}
