/*
 * Imports a user's games and wish list from the game server into the local databases, driven by a
 * web page. onCreate reads the nickname and email extras and calls loadWeb, which opens the
 * server's import page in a WebView. The page calls back into ProxyBridge.three with an id and a
 * nickname. That method fetches the export on a worker thread and merges it into DbAdapter and
 * WishDb by comparing last-update values. It then posts a result Toast and a return to Main onto
 * the main looper, and because that runnable reads bSuccess and the counts the worker writes, the
 * post must come last.
 */
package com.syviza.gamefree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.acra.ACRA;

public class ImportWeb extends Activity {

	private final static String TAG = "ImportWeb";
	private ProgressDialog myProgressDialog = null;
	private WebView webview;
	private DbAdapter mDbHelper;
	private String Android_ID = "";
	private String mNickname = "";
	private String mID = "";
	private String mEmail = "";
	/**
	 * Cleared only when connecting or reading throws; the posted runnable uses it to choose the
	 * success or failure toast.
	 */
	private boolean bSuccess = true;
	/**
	 * Set after the first parse, so a later call of three on this instance skips parsing and only
	 * reposts the result.
	 */
	private boolean bClicked = false;
	/**
	 * Collects the server reply line by line, with the line breaks dropped, before it is
	 * URL-decoded.
	 */
	private String strPassed = "";
	/**
	 * Counts games created or updated locally; intCountWish does the same for wish list entries.
	 */
	private int intCount = 0;
	private int intCountWish = 0;
	
	/**
	 * With no extras at all, nickname and email stay empty strings when loadWeb encodes them.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.importweb);
		
		mDbHelper = new DbAdapter(this);
		setListeners();
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mNickname = extras.getString("nickname");
			mEmail = extras.getString("email");
		}

		loadWeb();
	}

	/**
	 * The dialog is built before the client is attached because onPageStarted shows it and
	 * onPageFinished dismisses it for every page, the error page included.
	 */
	void loadWeb() {
		myProgressDialog = new ProgressDialog(this);
		myProgressDialog.setIcon(R.drawable.dialog);
		myProgressDialog.setTitle("Game Tracker");
		myProgressDialog.setMessage("Contacting Game Server...");

		webview = (WebView) findViewById(R.id.webview);
		// JavaScript must be on for the page to reach the bridge registered below; LOAD_NO_CACHE
		// makes each visit fetch the page again.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		ProxyBridge pBridge = new ProxyBridge();
		// Page script sees ProxyBridge as pBridge and can call only the methods marked
		// @JavascriptInterface, here three.
		webview.addJavascriptInterface(pBridge, "pBridge");

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Any exception from show is swallowed, so a finishing activity does not crash
				// while a page loads.
				try {
                	myProgressDialog.show();
				} catch (Exception e){}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (myProgressDialog.isShowing()) {
					try {
						myProgressDialog.dismiss();
					} catch (Exception e){}
				}
			}

			// Any load error replaces the page with a static message whose form has no fields; the
			// user leaves through the tabs, the menu or Back.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				final String htmldata = "<html><head><style type=text/css>" 
	    				+"body{background-color:#FFFFFF;color:#000000}"
	    				+ "</style></head><body>"
	    				+"<form action=''>"
	    				+ "<div style='text-align:center;padding-top:130px;'>"
		   				+ "Unable to connect to the server"
		   				+ "<br />"
	    				+"<br />"
	    				+"Please try again later"
	    				+"</div></form></body></html>";
				webview.loadDataWithBaseURL(null, htmldata, "text/html", "UTF-8", null);
			}

		});

		String strURL = "http://gametracker.example/game/a101/";
		try {
			// If the ANDROID_ID lookup throws, the fixed text id_not_found is sent as the key
			// instead.
			Android_ID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Android_ID = "id_not_found";
		}
		try {
			// Encoding keeps the query string valid; for example, a nickname of "a b" becomes
			// "a+b".
			mNickname = URLEncoder.encode(mNickname, "UTF-8");
			mEmail = URLEncoder.encode(mEmail, "UTF-8");
		} catch (Exception e) {
			Log.e("History", "decoding error" + mNickname);
		}
		strURL = strURL + "import?key=" + Android_ID + "&version=" + Main.VERSION + "&nickname="+mNickname+"&email="+mEmail;
		// For example, nickname "a b" and email "x@y" load
		// import?key=<id>&version=<Main.VERSION>&nickname=a+b&email=x%40y.
		webview.loadUrl(strURL);

	}

	private void setListeners() {
		TextView tab1 = (TextView) findViewById(R.id.tab1);
		tab1.setOnClickListener(onClickListener);
		TextView tab2 = (TextView) findViewById(R.id.tab2);
		tab2.setOnClickListener(onClickListener);
		TextView tab3 = (TextView) findViewById(R.id.tab3);
		tab3.setOnClickListener(onClickListener);
		TextView tab4 = (TextView) findViewById(R.id.tab4);
		tab4.setOnClickListener(onClickListener);
	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tab1:
				Intent playIntent = new Intent(ImportWeb.this, Main.class);
				playIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// CLEAR_TOP reuses an existing Main by finishing the activities above it, this one
				// included, instead of stacking a new Main.
				playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(playIntent);
				break;
			case R.id.tab2:
				Intent myIntent2 = new Intent(ImportWeb.this, Search.class);
				myIntent2.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ImportWeb.this.startActivity(myIntent2);
				break;
			case R.id.tab3:
				Intent myIntent = new Intent(ImportWeb.this, Others.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ImportWeb.this.startActivity(myIntent);
				break;
			case R.id.tab4:
				Intent myIntent4 = new Intent(ImportWeb.this, Dashboard.class);
				myIntent4.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				ImportWeb.this.startActivity(myIntent4);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the values matched in onOptionsItemSelected, so the two methods
		// must change together.
		menu.add(0, 0, 0, "Home");
		menu.add(0, 1, 0, "Settings");
		menu.add(0, 2, 0, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case 0: //home
			Intent homeIntent = new Intent(ImportWeb.this, Main.class);
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			break;
		case 1: //settings
			Intent settingsIntent = new Intent(ImportWeb.this, Settings.class);
			settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(settingsIntent);
			break;
		case 2: //exit 
			Intent exitIntent = new Intent(ImportWeb.this, Main.class);
			exitIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			exitIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Exit reaches Main with mode set to exit and also finishes this activity.
			exitIntent.putExtra("mode", "exit");
			startActivity(exitIntent);
			finish();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView history first and falls through to the default, which leaves the
		// activity, only when no earlier page exists.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each EasyTracker activityStart needs its matching activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	protected void onPause() {
		super.onPause();
		// Dismissing here keeps a dialog from a page load or an import from staying attached to a
		// window that is going away.
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				try {
					myProgressDialog.dismiss();
				} catch (Exception e){
				}
			}
		}
	}

	public void onDestroy() {
		if (myProgressDialog != null) {
			if (myProgressDialog.isShowing()) {
				try {
					myProgressDialog.dismiss();
				} catch (Exception e){}
			}
		}
		super.onDestroy();
	}

	/**
	 * Its public method runs when page script calls it, on a thread other than the main thread.
	 */
	public class ProxyBridge {

		@JavascriptInterface
		public void three (final String strID, final String strNickname) {
			mID = strID;
			mNickname = strNickname;
			// The page calls this on the web view's own thread: the dialog and the result go to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					myProgressDialog = new ProgressDialog(ImportWeb.this);
					myProgressDialog.setIcon(R.drawable.dialog);
					myProgressDialog.setTitle("Game Tracker");
					myProgressDialog.setMessage("Importing Games...");
					try {
						myProgressDialog.show();
					} catch (Exception e){}
				}
			});
			// A Handler on the main looper lets the worker hand its result back to the thread
			// where dialogs, Toasts and startActivity belong.
			final Handler uiThreadCallback = new Handler(Looper.getMainLooper());
			final Runnable runInUIThread = new Runnable() {
				public void run() {
					if (myProgressDialog.isShowing()) {
						try {
							myProgressDialog.dismiss();
						} catch (Exception e) {}
					}
					if (bSuccess) {
						// With intCount 1 and intCountWish 0, the text reads "Imported 1 game"
						// and, on the next line, "0 wish list games".
						String message = "Imported " + intCount;
						if (intCount == 1) {
							message = message+ " game\n";
						} else {
							message = message+ " games\n";
						}
						if (intCountWish == 1) {
							message = message+ intCountWish + " wish list game\n";
						} else {
							message = message+ intCountWish + " wish list games\n";
						}
						Toast msg = Toast.makeText(ImportWeb.this, message , Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset());
						msg.show();
	
						Intent playIntent = new Intent(ImportWeb.this, Main.class);
						playIntent.putExtra("WithinApp", "true");
						playIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(playIntent);
					} else {
						Toast msg = Toast.makeText(ImportWeb.this, "Unable to import.\nPlease email info@gametracker.example for assistance.", Toast.LENGTH_LONG);
						msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, msg.getYOffset() / 2);
						msg.show();
					}
				}
			};
			// The download runs on its own thread so that neither the main thread nor the bridge
			// thread blocks on the network.
			Thread gthread = new Thread() {
				public void run() {
					try {
						// mNickname now holds the raw value the page passed, so it is encoded
						// again before going into the query.
						mNickname = URLEncoder.encode(mNickname, "UTF-8");
					} catch (Exception e) {
						try {
							Log.e("History", "encoding error" + mNickname);
						} catch (Exception e2){}
					}
					try {
						String strURL = "http://gametracker.example/game/a101/import2?id=" + mID + "&nickname=" + mNickname;
						URL url = new URL(strURL);
						// try-with-resources closes the reader even when reading fails. A failure
						// clears bSuccess, but parsing still runs on whatever text was already
						// gathered.
						try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()), 4096)) {
							String line;
							while ((line = in.readLine()) != null)
								strPassed = strPassed + line;
						}
					} catch (Exception e) {
						Log.e(TAG, "error:" + e.toString());
						bSuccess = false;
					}
					String strDecoded = "";
					try {
						// A malformed percent escape makes decode throw, and the raw text is then
						// parsed as it is; decoding also turns plus signs into spaces.
						strDecoded = URLDecoder.decode(strPassed, "UTF-8");
					} catch (Exception e) {
						Log.e(TAG, "decoding error"+ strDecoded);
						strDecoded = strPassed;
					}
					if (!bClicked) {
						// The separator splits the reply into the games before it and the wish
						// list after it. Limit -1 keeps an empty trailing part, so a reply ending
						// in the separator still gives two parts.
						String[] both = strDecoded.split("<==================>", -1);
						try {
							// Records are split on | and fields on ~; field 0 of a record is never
							// read.
							String[] allgames = both[0].split("\\|");
							mDbHelper.open();
							for (int i = 0; i < allgames.length; i++) {
								String[] game = allgames[i].split("~", -1);
								int length = game.length;
								try {
									// For example, x~Halo~p1~Shooter~4.5~100~200~~1 has nine
									// fields: name Halo, puid p1, category Shooter, rating 4.5,
									// created 100, updated 200, an empty note and watched 1.
									if (length>=9) {
										float rating = -1;
										int watched = -1;
										int date_created = -1;
										int last_update = -1;
										String strName = "";
										String strPuid = "";
										String strNote = "";
										String strLoaned = "";
										String strBarcode = "";
										String strPlatform = "";
										String strCategory = "";
										String strLocation = "";
										// Each number is parsed in its own try, so one bad value
										// leaves only that field at -1 and the record is still
										// stored.
										try {
											rating = Float.parseFloat(game[4].trim());
										} catch (Exception e) {
											Log.i("createNote rating", e.toString());
										}
										try {
											date_created = Integer.parseInt(game[5].trim());
										} catch (Exception e) {
											Log.i("createNote date_created", e.toString());
										}
										try {
											last_update = Integer.parseInt(game[6].trim());
										} catch (Exception e) {
											Log.i("createNote last_update", e.toString());
										}
										try {
											watched = Integer.parseInt(game[8].trim());
										} catch (Exception e) {
											Log.i("createNote quantity", e.toString());
										}
										if (game[1]!=null) {
											strName = game[1];
										}
										if (game[2]!=null) {
											strPuid = game[2];
										}
										if (game[3]!=null) {
											strCategory = game[3];
										}
										if (game[7]!=null) {
											strNote = game[7].trim();
										}
										if (game.length>=10 && game[9]!=null) {
											strBarcode = game[9].trim();
										}
										if (game.length>=11 && game[10]!=null) {
											// The literal text null in the loaned column is stored
											// as an empty string.
											if (game[10].trim().equals("null")) {
												strLoaned = "";
											} else {
												strLoaned = game[10].trim();
											}
										}
										if (game.length>=12 && game[11]!=null) {
											strPlatform = game[11].trim();
										}
										if (game.length>=13 && game[12]!=null) {
											strLocation = game[12].trim();
										}
										int intPhoneLastUpdated = mDbHelper.lastUpdated(strPuid);
										// A result of 0 means no local copy, so the game is
										// created. Otherwise it is updated only when the server
										// value is strictly newer: server 200 against phone 150
										// updates, while 150 against 150 skips, and only created
										// or updated rows are counted.
										if (intPhoneLastUpdated==0) {
											mDbHelper.createNote(strName, strPuid, strCategory, rating, date_created, last_update, strNote, watched, strBarcode, strLoaned, strPlatform, strLocation);
											intCount++;
										} else {
											if (last_update > intPhoneLastUpdated) {
												mDbHelper.updateNote(strPuid, last_update, strName, strCategory, rating, strNote, watched, strBarcode, strLoaned, strPlatform, strLocation);
												intCount++;
											}
										}
									}
								}catch (Exception e) {
									// A failing record is logged, and the loop moves on to the
									// next one.
									Log.i(TAG, e.toString());
								}
							}
							mDbHelper.close();
							// The wish list part is optional, and a reply without the separator
							// imports games only.
							if (both.length>1) {
								String[] allwish = both[1].split("\\|");
								WishDb dbWish = new WishDb(ImportWeb.this);
								dbWish.open();
								dbWish.getCount().close();
								for (int i = 0; i < allwish.length; i++) {
									String[] wish = allwish[i].split("~", -1);
									int length = wish.length;
									try {
										// A wish record needs only four fields. With exactly four,
										// reading wish[4] throws inside its own try and leaves
										// rating, date_created and last_update at -1, so an entry
										// already on the phone is not updated.
										if (length>=4) {
											String category = "";
											float rating = -1;
											int date_created = -1;
											int last_update = -1;
											String strName = "";
											String strPuid = "";
											String strNote = "";
											String strBarcode = "";
											try {
												category = wish[3].trim();
											} catch (Exception e) {
												Log.i("createNote category", e.toString());
											}
											try {
												rating = Float.parseFloat(wish[4].trim());
											} catch (Exception e) {
												Log.i("createNote rating", e.toString());
											}
											try {
												date_created = Integer.parseInt(wish[5].trim());
											} catch (Exception e) {
												Log.i("createNote date_created", e.toString());
											}
											try {
												last_update = Integer.parseInt(wish[6].trim());
											} catch (Exception e) {
												Log.i("createNote last_update", e.toString());
											}
											if (wish[1]!=null) {
												strName = wish[1];
											}
											if (wish[2]!=null) {
												strPuid = wish[2];
											}
											if (wish.length>=8 && wish[7]!=null) {
												strNote = wish[7].trim();
											}
											if (wish.length>=9 && wish[8]!=null) {
												strBarcode = wish[8].trim();
											}
											int intPhoneLastUpdated = dbWish.lastUpdated(strPuid);
											// Same rule as for games: create when lastUpdated
											// returns 0, otherwise update only when last_update is
											// strictly newer.
											if (intPhoneLastUpdated==0) {
												dbWish.createNote(strName, strPuid, category, rating, date_created, last_update, strNote, strBarcode);
												intCountWish++;
											}else {
												if (last_update > intPhoneLastUpdated) {
													dbWish.updateNote(strPuid, last_update, strName, category, rating, strNote, strBarcode);
													intCountWish++;
												}
											}
										}
									} catch (Exception e) {
										Log.e("ImportWeb Wish", e.toString());
										// Unlike a failing game record, a failing wish record is
										// also sent to ACRA's error reporter.
										ACRA.getErrorReporter().handleException(e);
									}
								}
								dbWish.close();
							}
						} catch (Exception e) {
							// An exception here ends the parse early, so the counts reflect only
							// the records stored before it.
							Log.i(TAG, e.toString());
						}
						bClicked = true;
					}
					// Posted last so the runnable sees the final counts and bSuccess; it runs even
					// when the download failed or parsing was skipped.
					uiThreadCallback.post(runInUIThread);
				}
			};
			gthread.start();
		}
	} //ProxyBridge

} //ImportWeb
