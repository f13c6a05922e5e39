/*
 * Hosts a USB camera preview screen and runs its background jobs: Twitch ingest setup, blacklist
 * refresh, location lookup for the watermark, GIF and short-clip countdown, an och-count monitor,
 * recording limits and live audio monitoring. Each job is a Runnable or Thread that does blocking
 * work off the UI thread and posts view changes back through runOnUiThread. The jobs coordinate
 * through this activity's fields: mIsPreviewing, mRecording and mLiving gate the audio and record
 * loops, mRunning2 and mRunning3 keep the monitor and countdown threads alive, and timecount is
 * shared between the record loop and the UI. The recording stop path always goes through
 * stopRecordAndAddFiles followed by ShowRecordingControls(0) and ShowPreviewControls(1).
 */
package com.renlavio.cloneryk;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlavio.core.listener.RESConnectionListener;
import com.renlavio.encoder.MediaAudioEncoder;
import com.renlavio.encoder.MediaMuxerWrapper;
import com.renlavio.usbcameracommon.UVCCameraHandler;
import com.google.android.gms.common.api.GoogleApiClient;
import com.serenegiant.usb.CameraDialog;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class MainActivity extends com.serenegiant.common.BaseActivity implements CameraDialog.CameraDialogParent, RESConnectionListener, GoogleApiClient.OnConnectionFailedListener, View.OnTouchListener {
	LocationManager locationManager;

	/**
	 * Camera control relation
	 */
	private UVCCameraHandler mCameraHandler;

	private boolean mIsPreviewing = false;
	private boolean mRecording = false;
	private boolean mLiving = false;

	// audio recording variables
	AudioRecord audioRecord = null;
	AudioTrack localAudioTrack = null;
	/**
	 * Seconds of the current recording, reset by RecordCountThread and raised by one on the UI
	 * thread per tick; the limit checks read the last posted value.
	 */
	int timecount = 0;

	/**
	 * True only while a GifRecThread loop is running.
	 */
	boolean bRecGifFlag = false;
	UsbDevice curDevice = null;

	// threads and handlers
	private boolean mRunning2 = false;
	/**
	 * thread3 and mHandler3 are set to null by GifRecThread when its countdown ends; mRunning3
	 * stops that countdown early when cleared, and mRunning2 keeps OchCountThread polling.
	 */
	private HandlerThread thread3 = null;
	private Handler mHandler3 = null;
	private boolean mRunning3 = false;

	/**
	 * Coordinates and region names stay at 0 and empty until GetLocationThread gets a last-known
	 * fix and a geocoder result.
	 */
	private float mLat = 0;
	private float mLon = 0;
	private String province = "";
	private String city = "";

	private boolean bShortRecStatus = false;
	/**
	 * Once true, the och tip is never shown again for this activity.
	 */
	private boolean bOchHasOccured = false;
	/**
	 * -1 until AudioThread decides, 1 when monitoring started within its time budget, 0 when it
	 * took too long.
	 */
	private int bHasSound = -1;

	public String rtmpurl = "";
	public String rtmpplaypath = "";

	/**
	 * Counts OchCountThread polls so the first two are ignored.
	 */
	public int previewOchCount = 0;

	/**
	 * Reads the Twitch channel for the given token, stores the stream key and ingest URL, then
	 * lists ingest servers in a single-choice dialog whose pick leads to BeforeLiveDialog.
	 */
	public class SetTwitchLiveThread implements Runnable {
		String access_token="";
		public SetTwitchLiveThread(String token){
			access_token = token;
		}
		@Override
		public void run() {
			try{
				String ResultData=HttpRequest.QueryTwitchChannel(getString(R.string.twitch_client_id),access_token);
				if (ResultData == null || ResultData.length() == 0) return;

				// the response carries the stream key, so its content is not logged
				Log.e("MainActivity", "Twitch get channel: received " + ResultData.length() + " chars");
				JSONTokener jsonTokener = new JSONTokener(ResultData);
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				// A missing "stream_key" throws JSONException, which the catch below only prints.
				rtmpplaypath = jsonObject.getString("stream_key");
				if(rtmpplaypath!=null){
					((GlobalValue)getApplication()).LiveAddress=jsonObject.getString("url");

					// The server list is a second request, made only after the channel data has
					// been read.
					ResultData=HttpRequest.QueryTwitchServer(getString(R.string.twitch_client_id));
					if (ResultData == null || ResultData.length() == 0) return;
					JSONObject jsonObjectall = new JSONObject(ResultData);
					JSONArray jsonArray=jsonObjectall.getJSONArray("ingests");
					int server_nums = jsonArray.length();
					final String[] twitchServerName=new String[server_nums];
					final String[] twitchServerUrl=new String[server_nums];
					// The entry flagged "default" is preselected, but the second loop overrides it
					// with the saved TwitchServer name when one matches; with duplicates the last
					// match wins.
					int defaultindex = 0;
					for(int i=0;i<server_nums;i++){
						JSONObject ingestserver = jsonArray.getJSONObject(i);
						if(ingestserver.getBoolean("default")){
							defaultindex=i;
						}
						twitchServerName[i]=ingestserver.getString("name");
						twitchServerUrl[i]=ingestserver.getString("url_template");
					}
					for(int i=0;i<server_nums;i++){
						if(((GlobalValue)getApplication()).TwitchServer.equals(twitchServerName[i])){
							defaultindex=i;
						}
					}

					final int finalDefaultindex = defaultindex;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
									.setTitle("Select ingest server")
									.setSingleChoiceItems(twitchServerName, finalDefaultindex, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((GlobalValue)getApplication()).TwitchServer = twitchServerName[which];
											Utils.SaveSettings((GlobalValue)getApplication(),MainActivity.this);
											// Removing the "{stream_key}" placeholder leaves the
											// base RTMP URL; the key travels separately as
											// rtmpplaypath.
											rtmpurl = twitchServerUrl[which].replace("{stream_key}","");
											dialog.dismiss();
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													BeforeLiveDialog(rtmpurl, rtmpplaypath);
												}
											});
										}
									}).create();
							alertDialog.show();
						}
					});
				}else{
					showAlert1(getString(R.string.permission_twitch_account),getString(R.string.OK));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
					}
				});
			}
		}
	}

	/**
	 * Downloads the blacklist and hands a non-empty response to BlackList.UpdateBlackList;
	 * failures are only printed.
	 */
	public class CheckBlackListThread implements Runnable {
		@Override
		public void run() {
			try{
				String ResultData=HttpRequest.QueryBlackList();
				if(ResultData!=null&&ResultData.length()!=0){
					BlackList.UpdateBlackList(MainActivity.this,ResultData);
					Log.e("MainActivity", "BlackList.UpdateBlackList=====");
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Resolves province and city for the watermark from the last known coarse location, then keeps
	 * locationListener subscribed for updates.
	 */
	public class GetLocationThread implements Runnable {
		@Override
		public void run() {
			try{
				Thread.sleep(500);


				// With location off, the only effect is a toast, and only when watermark index 2
				// is selected.
				if(!isOPen(MainActivity.this))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(((GlobalValue)getApplication()).iWaterMarkIndex==2) ToastUtil.showMessage(MainActivity.this, getString(R.string.enabled_gps), 3000);
						}
					});
				}else{
					locationManager =(LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					// Coarse, low-power, no-cost criteria; getBestProvider is called with false so
					// a disabled provider may be returned.
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					criteria.setAltitudeRequired(false);
					criteria.setBearingRequired(false);
					criteria.setCostAllowed(false);
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					String serviceName =locationManager.getBestProvider(criteria, false);
					Location location = locationManager.getLastKnownLocation(serviceName);
					if (location != null) {
						mLon = (float)location.getLongitude();
						mLat = (float)location.getLatitude();

						Geocoder gc = new Geocoder(MainActivity.this, Locale.getDefault());
						// Asks for at most one address; an empty list skips the watermark update
						// but still re-registers the listener.
						List<Address> locationList = gc.getFromLocation(mLat, mLon, 1);
						if (locationList.size()>0)
						{
							Address address = locationList.get(0);
							// The admin area is taken only when the address has a country name, so
							// province can remain empty while city is filled.
							if (address.getCountryName() != null)
							{
								province = address.getAdminArea();
							}
							if (address.getLocality() != null)
							{
								city = address.getLocality();
							}

							mCameraHandler.setWaterMark(province,city,
									((GlobalValue)getApplication()).iWaterMarkIndex, ((GlobalValue)getApplication()).iWaterMarkAlpha,
									((GlobalValue)getApplication()).iWaterMarkPosition,((GlobalValue)getApplication()).iWaterMarkColor,
									((GlobalValue)getApplication()).iWaterMarkText,((GlobalValue)getApplication()).iWaterMarkImage	);
						}

						// Removing first prevents a duplicate registration when this runnable runs
						// again; updates then arrive at most every 1000 ms or 10 m.
						locationManager.removeUpdates(locationListener);
						locationManager.requestLocationUpdates(serviceName, 1000, 10, locationListener);
					}
				}

			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * Counts down totaltime seconds, updating a progress bar and remaining-time label each second;
	 * flag 0 finishes a GIF, any other flag stops a short recording.
	 */
	private class GifRecThread extends Thread
	{
		int flag;
		int totaltime;
		String filepath;
		public GifRecThread(int flag, int totaltime, String filepath) {
			this.flag = flag;
			this.totaltime = totaltime;
			this.filepath = filepath;
		}

		@Override
		public void run() {
			bRecGifFlag = true;
			int i = 0;
			// Runs totaltime+1 passes while mRunning3 holds; with totaltime 5, pass 2 shows
			// 2*100/5 = 40 percent and 3 seconds left.
			for(i=0;i<=totaltime&&mRunning3;i++)
			{
				final int finalI = i;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((NumberProgressBar)findViewById(R.id.gifprogress)).setProgress(finalI*100/totaltime);
						((TextView)findViewById(R.id.reclefttime)).setText(""+(totaltime - finalI));
					}
				});

				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Fires after the sleep of the pass where i+1 equals totaltime, one pass before
				// the loop's last.
				if(i+1==totaltime){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if(flag==0){
								mCameraHandler.stopGif();
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								final Files file = new Files();
								file.setType(1);
								file.setPath(FileUtils.getFilePath(filepath));
								file.setName(FileUtils.getFileName(filepath));
								file.setSize(FileUtils.getFileSize(filepath));
								file.setUuid(UUID.randomUUID().toString());
								file.setLength(0);
								// Files under 50*1024 bytes are not added to the list and
								// RecVideoFinished is not called; the 200 ms delay lets the list
								// update land first.
								if(file.getSize()>=50*1024){
									Utils.AddFileList(((GlobalValue)getApplication()),MainActivity.this,file);
									new Handler().postDelayed(new Runnable() {
										public void run() {
											RecVideoFinished(file);
										}
									}, 200);
								}
							}else{
								// Captures the recording path after stopping, so later use of
								// filepath refers to this clip.
								if(bShortRecStatus) StartRecord(false);
								filepath = MediaMuxerWrapper.getRecordingFilePath();
							}
						}
					});
				}
			}
			// Clears the shared state whether the countdown finished or mRunning3 was cleared,
			// then hides the countdown views.
			bRecGifFlag = false;
			mHandler3 = null;
			thread3 = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((NumberProgressBar)findViewById(R.id.gifprogress)).setVisibility(View.GONE);;
					((TextView)findViewById(R.id.reclefttime)).setVisibility(View.GONE);;
				}
			});
		}
	};

	/**
	 * Polls the camera handler's och count every 3 seconds while mRunning2 holds and shows or
	 * hides the och tip.
	 */
	private class OchCountThread extends Thread {
		public OchCountThread() {
		}
		@Override
		public void run() {
			while (mRunning2) {
				try {
					sleep(3000);
					int ochcount = mCameraHandler.getOchCount();
					previewOchCount++;
					// The first two polls, about 6 seconds, are skipped so early counts after
					// preview start are ignored.
					if(previewOchCount<3) continue;

					if(curDevice == null || !Utils.IsOurFlintDevice(curDevice)) continue;

					Log.e("MainActivity", "ochcount:"+ ochcount + ",   mIsPreviewing:" + mIsPreviewing + ",  bOchHasOccured: "+ bOchHasOccured);

					// A count from 2 to 59 while previewing shows the tip, hides the help tip and
					// reports the event once; a negative count hides the tip and also sets
					// bOchHasOccured, so the tip cannot appear later.
					if(ochcount>1 && ochcount<60 && mIsPreviewing ){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(!bOchHasOccured){
									((RelativeLayout)findViewById(R.id.helptip)).setVisibility(View.GONE);
									((RelativeLayout)findViewById(R.id.ochtip)).setVisibility(View.VISIBLE);
									ShowPreviewControls(0);
									bOchHasOccured = true;

									Utils.ReportEventToFireBase(((GlobalValue)getApplication()),"och","och is occur","error");
								}
							}
						});
					}else if(ochcount<0){
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mIsPreviewing) {
									((RelativeLayout) findViewById(R.id.ochtip)).setVisibility(View.GONE);
									bOchHasOccured = true;
								}
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Ticks once per second while mRecording holds, checking stop conditions in order: file size
	 * limit, free space, scheduled duration, then registration; the first match stops and ends the
	 * thread.
	 */
	private class RecordCountThread extends Thread
	{
		public RecordCountThread() {
		}
		@Override
		public void run()
		{
			timecount = 0;
			while(mRecording)
			{
				try {
					sleep(1000);
					String mOutputPath=MediaMuxerWrapper.getRecordingFilePath();
					final long fileSize = FileUtils.getFileSize(mOutputPath);
					// The file size is compared against a fixed byte limit.
					if(fileSize>=4242538496L&&mRecording)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecordAndAddFiles();
								showAlert1(getString(R.string.exceed_limit),getString(R.string.OK));
								ShowRecordingControls(0);
								ShowPreviewControls(1);
							}
						});
						return;
					}else if(FileUtils.getFreeDiskSpace()<=50*1024&&mRecording)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecordAndAddFiles();
								showAlert1(getString(R.string.less_than_20),getString(R.string.OK));
								ShowRecordingControls(0);
								ShowPreviewControls(1);
							}
						});
						return;
					}else if(((GlobalValue)getApplication()).iVideoDuration!=0&&timecount>=(((GlobalValue)getApplication()).iVideoDuration*60)&&mRecording&&!mLiving)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopRecordAndAddFiles();
								showAlert1(getString(R.string.finished_as_scheduled)+((GlobalValue)getApplication()).iVideoDuration+getString(R.string.minutes),getString(R.string.OK));
								ShowRecordingControls(0);
								ShowPreviewControls(1);
							}
						});
						return;
					}else if(((GlobalValue)getApplication()).iRegistation ==0&& timecount >= 600)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showAlert2(getString(R.string.regalert), getString(R.string.register),getString(R.string.cancel), new ResultCallBack() {
									@Override
									public void callback(boolean flag) {
										if(flag){
											Intent intent=new Intent(MainActivity.this,RegisterActivity.class);
											startActivity(intent);
										}else{
											stopRecordAndAddFiles();
											ShowRecordingControls(0);
											ShowPreviewControls(1);
										}
									}
								});
							}
						});
						return;
					}else{
						// The increment runs on the UI thread, so timecount and the displayed time
						// stay in step.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final long timecount1=System.currentTimeMillis();
								((TextView)findViewById(R.id.recordtime)).setText(Utils.SecondToTimeString(++timecount));
							}
						});
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Captures PCM with AudioRecord while previewing and not recording, passes each chunk to calc1
	 * and optionally plays it back through an AudioTrack.
	 */
	private class AudioThread extends Thread {
		private static final String MIME_TYPE = "audio/mp4a-latm";    // AAC audio
		private static final int SAMPLE_RATE = 44100;
		private static final int BIT_RATE = 128000;
		public static final int SAMPLES_PER_FRAME = 1024;
		public static final int FRAMES_PER_BUFFER = 25;

		@Override
		public void run() {
			// Waits for the encoder's audio thread to end before opening the microphone.
			MediaAudioEncoder.waitthreadterminate();
			final long start_time=SystemClock.uptimeMillis();

			int Channel_in_flag = AudioFormat.CHANNEL_IN_STEREO;
			int Channel_out_flag = AudioFormat.CHANNEL_OUT_STEREO;

			// iAudioChannel 1 selects mono for both capture and playback; any other value keeps
			// stereo.
			if(((GlobalValue)getApplication()).iAudioChannel ==1){
				Channel_in_flag = AudioFormat.CHANNEL_IN_MONO;
				Channel_out_flag = AudioFormat.CHANNEL_OUT_MONO;
			}


			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
			final int min_buffer_size = AudioRecord.getMinBufferSize(
					SAMPLE_RATE, Channel_in_flag, AudioFormat.ENCODING_PCM_16BIT);
			// Defaults to 1024*25 = 25600; if the minimum is larger, e.g. 30000, it rounds to
			// (29+1)*1024 = 30720, times iAudioChannel.
			int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
			if (buffer_size < min_buffer_size)
				buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * ((GlobalValue)getApplication()).iAudioChannel;

			// Each read takes up to 1024 bytes, which decode to 512 16-bit samples.
			ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME);
			buf.order(ByteOrder.nativeOrder());
			AudioRecord audioRecord = null;
			try{
				if(((GlobalValue)getApplication()).iAudioSource==0){
					audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
							Channel_in_flag, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
				}else{
					audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.CAMCORDER, SAMPLE_RATE,
							Channel_in_flag, AudioFormat.ENCODING_PCM_16BIT, buffer_size);
				}
				// A recorder that fails to initialize is released and treated like a failed
				// constructor, so nothing is captured.
				if (audioRecord != null) {
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						audioRecord.release();
						audioRecord = null;
					}
				}
			}catch (Exception ex){
				audioRecord = null;
			}

			if (audioRecord != null) {
				try {
					// When preview is not running, the recorder is only released.
					if(mIsPreviewing){
						Log.v("MainActivity", "AudioThread:start audio recording");

						audioRecord.startRecording();
						localAudioTrack=new AudioTrack(AudioManager.STREAM_MUSIC,SAMPLE_RATE,Channel_out_flag,
								AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(SAMPLE_RATE, Channel_out_flag, AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
						localAudioTrack.play();

						try {
							final long usedtime = SystemClock.uptimeMillis()-start_time;
							Log.e("MainActivity", "======usedtime======= :" +usedtime);
							// If startup took 3000 ms or more, bHasSound becomes 0 and the loop is
							// skipped.
							if(usedtime < 3000){

								bHasSound = 1;

								while (mIsPreviewing &&!mRecording ) {
									buf.clear();
									final int readBytes;
									try{
										readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME);
									}catch (Exception e){
										break;
									}
									if (readBytes > 0) {
										byte[] temBuffer = new byte[buf.remaining()];
										buf.get(temBuffer);

										short[] shorts = new short[temBuffer.length/2];

										// The bytes are read as little-endian shorts before level
										// calculation and playback.
										ByteBuffer.wrap(temBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);

										calc1(shorts, 0, shorts.length);

										// Playback happens only when iAudioWhileRec is 1; calc1
										// runs either way.
										if (shorts.length > 0 && ((GlobalValue)getApplication()).iAudioWhileRec ==1) {
											localAudioTrack.write(shorts,0,shorts.length);
										}
									}
								}
							}else{
								bHasSound = 0;
							}
						} finally {
							// Stops capture and tears down the track when the loop ends or a read
							// fails.
							if (audioRecord != null) audioRecord.stop();
							if (localAudioTrack!=null) {
								localAudioTrack.stop();
								localAudioTrack.release();
								localAudioTrack=null;
							}
						}
					}
				} catch (Exception e) {
					Log.e("MainActivity", "AudioThread#run", e);
				} finally {
					// Release errors are ignored so the thread can still log its end.
					try{
					audioRecord.release();
					} catch (Exception ignored) { }
				}
			}

			Log.v("MainActivity", "AudioThread:finished");
		}
	}
}
