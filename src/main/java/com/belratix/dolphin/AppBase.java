/*
 * Runs the game's application object: it picks game-variant flags from the package name, handles
 * the login reply, keeps an offline cache of system data, sends queued state changes to the
 * server, and paces the dialogs shown after login. The login reply is handled in one order: the
 * cache is written or read, queued tasks are posted, push registration runs, the game loads once,
 * and then quest notifications are unblocked. Dialogs come from a two-second timer on the UI
 * thread, which shows one item per tick until nothing is pending. Static getters expose the
 * singleton, its preferences and memory figures.
 */
package com.belratix.dolphin;

import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.belratix.app.AppConfig;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.AnnouncementNotice;
import com.belratix.base.ConfigManager;
import com.belratix.base.MandatoryNotice;
import com.belratix.base.RootAppBase;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.activity.S8ActivityBase;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.GameContextOfflineCacheManager;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.AnnouncementDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.GLView;
import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.GiftSaleNotice;
import com.belratix.dolphin.model.LimitedTimeItemNotice;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.QuestCompletionNotice;
import com.belratix.dolphin.model.QuestIntroNotice;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.SaleNotice;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.view.DailyBonusView;
import com.belratix.dolphin.view.GiftSaleDialogView;
import com.belratix.dolphin.view.LimitedTimeItemDialogView;
import com.belratix.dolphin.view.QuestAlertDialogView;
import com.belratix.dolphin.view.QuestCompleteDialogView;
import com.belratix.dolphin.view.RewardBillboardPrimitive;
import com.belratix.dolphin.view.SaleDialogView;

import dalvik.system.VMRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AppBase extends RootAppBase {

	/**
	 * Sound-pool ids set in loadSound; they stay zero until it runs.
	 */
	public static int toolsSlideSound;

	public static int menuSlideOutSound;
	public static int menuSlideInSound;
	public static int menuFlipOverSound;

	/**
	 * Set at the start of onCreate, so instance() returns null before then.
	 */
	protected static AppBase instance;

	public GLView eaglView;

	public static String TIME_TAG = "S8Time";
	public static String MEMORY_TAG = "S8Memory";

	/**
	 * Set to true while showDialogOnLogin is building a dialog, so that timer ticks which overlap
	 * return without doing anything.
	 */
	private volatile Boolean showingDialog = false;
	private boolean firstCall = true;
	public static boolean hasNotifiedTapjoy = false;

	public static AppBase instance() {
		return instance;
	}

	@Override
	public boolean isBackgroundActivity(S8ActivityBase activity) {
		// Only the game activity counts as a background activity; every other activity type
		// returns false.
		return (activity instanceof GameActivity);
	}

	@Override
	protected void populateCachedData(StormHashMap cachedData) {
		// A null cache still sets offlineCachePopulated, so processLoginResponseIfReady is not
		// left waiting.
		if (cachedData == null) {
			offlineCachePopulated = true;
			return;
		}

		// The cached JSON is merged into a throwaway context on the calling thread, and only the
		// four cached fields are copied into the shared context on the UI thread.
		final GameContext gcTmp = new GameContext();
		gcTmp.mergeChanges(cachedData);

		runOnUiThread(new Runnable() {
			// The anonymous Runnable cannot take constructor arguments, so init stores the
			// temporary context and returns the Runnable itself.
			GameContext gcTmp_;

			public Runnable init(GameContext gcTmp) {
				gcTmp_ = gcTmp;
				return this;
			}

			@Override
			public void run() {
				GameContext gc = GameContext.instance();
				gc.cachedSystemDataVersion = gcTmp_.systemDataVersion;
				gc.cachedItems = gcTmp_.items;
				gc.cachedCategorySlots = gcTmp_.categorySlots;
				gc.cachedQuests = gcTmp_.quests;
				// The flag is set only after the cached fields are assigned, so a waiter that sees
				// it also sees the data.
				offlineCachePopulated = true;
			}
		}.init(gcTmp), true);
	}

	/**
	 * The login reply is processed only once both the API call and the offline cache load have
	 * finished. The stored result is then cleared so that a later call does nothing.
	 */
	public void processLoginResponseIfReady() {
		if (apiCallCompleted && offlineCachePopulated) {
			processLoginResponse(loginCallResult);
			loginCallResult = null;
		}
	}

	public void onCreate() {
		// The singleton is assigned before super.onCreate, so base-class startup code can already
		// reach this object through instance().
		AppBase.instance = this;
		super.onCreate();
		// Each branch tests a substring of the package name, and the first match wins. Some
		// variants also set a shared family flag, such as ANIMAL_STORY or RESTAURANT_STORY.
		String apkFile = this.getApplicationInfo().packageName;
		// Adjust the game
		if (apkFile.contains("farmstory")) {
			FARM_STORY = true;
		} else if (apkFile.contains("citystory")) {
			CITY_STORY = true;
		} else if (apkFile.contains("restaurantstory")) {
			RESTAURANT_STORY = true;
		} else if (apkFile.contains("bakerystory")) {
			BAKERY_STORY = true;
			RESTAURANT_STORY = true;
		} else if (apkFile.contains("treasurestory")) {
			TREASURE_STORY = true;
		} else if (apkFile.contains("fashionstory")) {
			FASHION_STORY = true;
		} else if (apkFile.contains("zoostory") && !apkFile.contains("zoostory2")) {
			ZOO_STORY = true;
			ANIMAL_STORY = true;
		} else if (apkFile.contains("zoostory2")) {
			ZOO_STORY2 = true;
			ANIMAL_STORY = true;
		} else if (apkFile.contains("petshop")) {
			PETSHOP_STORY = true;
			ANIMAL_STORY = true;
			NEW_ITEM_MOVE_MODE = true;
			USE_BLOCK_EXPANSION = true;
		} else if (apkFile.contains("nightclubstory")) {
			NIGHTCLUB_STORY = true;
		} else if (apkFile.contains("empirestory")) {
			EMPIRE_STORY = true;
		} else if (apkFile.contains("mobsterwars")) {
			CRIME_STORY = true;
			RPG_STORY = true;
		}
		// The app becomes the API delegate, and the per-launch state is reset.
		StormApi.instance().delegate = this;
		processingView = null;
		AppBase.hasNotifiedTapjoy = false;

		TextureManager.instance.setTextureGPUCacheTimeout(15f);

		// Increase thread priority
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		// Pending state changes are flushed before the check, so changes that were just flushed
		// are included in the final send.
		GameController.instance().flushPendingStateChanges();

		if (GameContext.instance().hasChangeEvents()) {
			StormApi.instance().applyChanges(null);
		}
	}

	@Override
	public void loadSound() {
		super.loadSound();

		// Load the sound
		toolsSlideSound = soundPool.load(this, R.raw.action_menu_slide_in, 1);
		loadedSounds.put("action_menu_slide_in", toolsSlideSound);

		menuSlideOutSound = soundPool.load(this, R.raw.main_menu_slide_out, 1);
		loadedSounds.put("main_menu_slide_out", menuSlideOutSound);

		menuSlideInSound = soundPool.load(this, R.raw.main_menu_slide_in, 1);
		loadedSounds.put("main_menu_slide_in", menuSlideInSound);

		menuFlipOverSound = soundPool.load(this, R.raw.main_menu_flip, 1);
		loadedSounds.put("main_menu_flip", menuFlipOverSound);

		// canPlaySound reads this flag, so no effect sound plays until all four sounds are queued.
		ConfigManager.instance().turnOn("SOUNDS_LOADED");
	}

	@Override
	public void completed(Object data) {
	}

	public void login() {
		StormApi.instance().login(this, new StormApiRequestDelegate() {
			public void apiCalledWithResult(StormHashMap callResult) {
				AppBase.this.completedLoginApiCall(callResult);
			}
		});
	}

	public void completedLoginApiCall(StormHashMap callResult) {
		// The reply is stored and the completion flag set before processing, so
		// processLoginResponseIfReady can run it again later.
		ViewUtil.setProcessing(false);
		GameContext.instance().updateLoginTime();
		apiCallCompleted = true;
		loginCallResult = callResult;
		processLoginResponse(callResult);
	}

	public void processLoginResponse(StormHashMap callResult) {
		// A call that fails at the transport level is ignored here. A reply that arrives but
		// reports success=false shows a login error.
		if (StormApi.callSucceeded(callResult)) {
			if (!callResult.getBoolean("success")) {
				showConnectionError("Login Failed");
				return;
			}

			GameContext context = GameContext.instance();

			// If the system data version changed, rewrite the offline cache;
			// otherwise read it back from disk.
			if (!context.systemDataVersion.equals(preferences.getString("systemDataVersion", ""))) {
				markTime("start writing offline JSON cache");
				context.cachedSystemDataVersion = context.systemDataVersion;
				context.cachedItems = context.items;
				context.cachedCategorySlots = context.categorySlots;
				context.cachedQuests = context.quests;

				try {
					boolean isWriteSuccessful = GameContextOfflineCacheManager.instance().writeJsonToDisk(
							StormApi.instance().cachedJsonString);

					StormApi.instance().cachedJsonString = null;
					SharedPreferences.Editor editor = preferences.edit();
					synchronized (preferences) {
						// If the write fails, "0" is stored in place of the new version, so a
						// later login can still see a mismatch and try writing again.
						editor.putString("systemDataVersion", isWriteSuccessful ? StormApi.instance()
								.cachedSystemDataVersion : "0");
						StormApi.instance().cachedSystemDataVersion = null;
						editor.commit();
					}
				} catch (Exception e) {
					// A failed write or commit is only logged, and login goes on with the data
					// already in memory.
					Log.d("Storm8", e.toString(), e.getCause());
				}

				markTime("finish writing offline JSON cache");
			} else {
				markTime("start reading offline JSON cache");
				StormHashMap cachedData = GameContextOfflineCacheManager.instance().readJsonFromDisk();
				populateCachedData(cachedData);
				System.gc();
				markTime("end reading offline JSON cache");

				if (context.items == null)
					context.items = context.cachedItems;
				if (context.categorySlots == null)
					context.categorySlots = context.cachedCategorySlots;
				if (context.quests == null)
					context.quests = context.cachedQuests;
				// Without items and category slots, from the reply or the cache, login stops with
				// an error before any game setup.
				if (context.items == null || context.categorySlots == null) {
					showConnectionError("Prefetch Failed");
					return;
				}
			}
			// Tasks queued before login are posted only after the data checks above have passed.
			processTaskQueue();
			isNetworkAlive = true;

			AppConstants appConstants = context.appConstants;
			appConstants.googleAnalyticsAccountId.length();

			DriveEngine.currentScene.camera.cameraSlope = appConstants.cameraSlope();
			GameController gc = GameController.instance();
			// C2DM registration is skipped only when the market source has the checked prefix and
			// the reply sets useADM. An empty sender id is replaced with the default.
			if (!AppConfig.MARKET_SOURCE.startsWith("amazon") || !callResult.getBoolean("useADM")) {
				String senderId = callResult.getString("c2dmSenderId");
				if (senderId.length() == 0) {
					senderId = "c2dm@sender.example";
				}
				String deviceToken = C2DMBaseReceiver.registerC2DM(this, senderId);
				if (deviceToken != null && deviceToken.length() > 0) {
					StormApi.instance().setDeviceToken(deviceToken, null);
				}
			}

			// hasLoaded makes the game activity initialize and the game load only on the first
			// successful login. Later logins only pass the reply to the controller.
			if (!hasLoaded) {

				hasLoaded = true;

				CallCenter.getGameActivity().initialize();
				GameController.instance().loadGame();
				if (CallCenter.getGameActivity().isActive()) {
					GameController.instance().gameResumed();
				}
			}

			gc.processLoginResponse(callResult);
			// Allow quest notifications to be delivered;
			QuestManager.instance().setBlockNotifications(false);
		}
	}

	private static long timerStart = System.nanoTime();
	private static long timerLast = System.nanoTime();

	/**
	 * Changes are sent at most once per changeEventSyncInterval seconds, counted from the last
	 * send. Example: syncTime 100 and interval 30 send at now 131 but not at 130. With no pending
	 * changes, syncTime just moves to now.
	 */
	public void saveFarmStateToServer() {
		if (isNetworkAlive) {
			long now = System.currentTimeMillis() / 1000;
			int syncInterval = GameContext.instance().appConstants.changeEventSyncInterval;

			if (!GameContext.instance().hasChangeEvents()) {
				syncTime = now;
			} else if ((syncTime + syncInterval) < now) {
				syncTime = now;
				// Reward billboards are marked as sent before the request goes out. The response
				// handler then uses that flag to adjust cash.
				InteractiveReward.instance().interactiveRewardDriveStar().markAsSentToServer();

				StormApi.instance().applyChanges(new StormApiRequestDelegate() {
					public void apiCalledWithResult(StormHashMap callResult) {
						AppBase.this.receiveSaveFarmStateResponse(callResult);
					}
				});
			}
		}
	} // saveFarmStateToServer

	public void receiveSaveFarmStateResponse(StormHashMap callResult) {
		if (StormApi.callSucceeded(callResult)) {
			// On success=false, a connection error shows a retry message and any other error shows
			// the out-of-sync dialog. Either way the tutorial is completed and the reply is
			// discarded.
			if (!callResult.getBoolean("success")) {
				if (callResult.getBoolean("connectionError")) {
					showConnectionError("Call Error");
				} else {
					DialogManager.instance().showDialog(currentActivity(), "dialogOutOfSync");
				}
				TutorialParser.instance().complete();
				return;
			}

			// Server values are applied only when no new change events were queued after the
			// request, so the server totals do not overwrite local changes made since.
			if (!GameContext.instance().hasChangeEvents()) {
				UserInfo userInfo = GameContext.instance().userInfo;

				userInfo.favorAmount = (int) callResult.getFloat("favorAmount");
				userInfo.cash = callResult.getInt("cash");
				// For these variants, the server's cash is reduced by every cash billboard already
				// marked as sent.
				if (ANIMAL_STORY() || RESTAURANT_STORY() || BAKERY_STORY || FASHION_STORY()) {
					StormHashMap rewardBillboards = InteractiveReward.instance().interactiveRewardDriveStar().rewardBillboards;
					Object[] rewardEnumerator = rewardBillboards.keySet().toArray();
					List<RewardBillboardPrimitive> billboards;
					for (Object obj : rewardEnumerator) {
						String id = (String) obj;
						billboards = (List<RewardBillboardPrimitive>) rewardBillboards.getArray(id);
						for (RewardBillboardPrimitive billboard : billboards) {
							if (billboard.sentToServer) {
								if (billboard.rewardType == InteractiveReward.RewardType.Cash) {
									userInfo.cash -= (long) billboard.value;
								}
							}
						}
					}

				}
				userInfo.groupSize = callResult.getInt("groupSize");
				if (RPG_STORY()) {
					userInfo.experience = callResult.getInt("experience");
				}
				GameController.instance().handleSaveFarmStateResponse(callResult);

				// waterMask holds "x,z" pairs separated by ";". Entries with fewer than two parts
				// are skipped, so "3,4;;5" applies only 3,4. A non-numeric part throws
				// NumberFormatException.
				String serializedCells = callResult.getString("waterMask");
				String[] cells = serializedCells.split(";");

				Board board = GameContext.instance().board;
				for (String cellString : cells) {
					String[] coord = cellString.split(",");

					if (coord.length >= 2) {
						int x, z;
						x = Integer.parseInt(coord[0]);
						z = Integer.parseInt(coord[1]);

						Vertex v = Vertex.make();
						// Server coordinates are converted to board space before the ground flags
						// and the cell lookup use them.
						v.setWithServerPoint(x, 0, z);

						board.setGroundFlags((int) v.x, (int) v.z);

						Cell cell = board.getCell(v);
						if (cell != null) {
							// Bit 1 is set on the cell, and the cell view is refreshed to show it.
							cell.flags |= 1;
							cell.refreshView();
						}
					}
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// Dialog
	// -------------------------------------------------------------------------
	public Timer dialogTimer;

	/**
	 * The timer runs every 2000 ms, starting 2000 ms from now. Each tick posts showDialogOnLogin
	 * to the UI thread. A second call does nothing while a timer exists.
	 */
	private void startTimer() {
		if (dialogTimer == null) {
			dialogTimer = new Timer("dialogTimerOnLogin");
			dialogTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showDialogOnLogin();
						}
					});
				}
			}, 2000, 2000);
		}
	}

	/**
	 * The field is cleared after cancel, so startTimer can create a new timer later.
	 */
	private void cancelTimer() {
		if (dialogTimer != null) {
			dialogTimer.cancel();
			dialogTimer = null;
		}
	}

	/**
	 * taskLoaded becomes true in processTaskQueue. After that, enqueueTask ignores new tasks.
	 */
	private boolean taskLoaded = false;
	private List<Runnable> taskQueue = new ArrayList<Runnable>();
	ArrayList<Object> pendingMandatoryNotices = new ArrayList<Object>();
	/**
	 * Zero means showDialogOnLogin has not run yet.
	 */
	private double firstCallTime = 0;

	@Override
	public void showDialogOnLogin() {
		// Important that we copy mandatoryNotices to pendingMandatoryNotices.
		// If we need to synchronize on anything, it should be on pendingMandatoryNotices
		synchronized (pendingMandatoryNotices) {
			if (GameContext.instance().mandatoryNotices != null) {
				pendingMandatoryNotices.addAll(GameContext.instance().mandatoryNotices);
				GameContext.instance().mandatoryNotices = null;
			}
		}

		// Wrap this whole thing up in a synchronized block on showingDialog so that only one thread will proceed at a time
		synchronized (showingDialog) {
			if (showingDialog) {
				return;
			}

			// The first call only records the time and starts the timer. Any call within 2000 ms
			// of it also returns, so the first dialog waits about two seconds.
			if (0 == firstCallTime) {
				firstCallTime = System.currentTimeMillis();
				startTimer();
				return;
			}

			double currentTime = System.currentTimeMillis();
			if (currentTime - firstCallTime < 2000) {
				return;
			}

			showingDialog = true;
		}

		// On the first call if loginInfo.bonusCash > 0 then play the daily bonus animation
		LoginInfo loginInfo = GameContext.instance().loginInfo;

		// With no daily bonus to show, no dialog ads and no pending notices, the timer is stopped.
		// A null loginInfo skips this exit.
		if (loginInfo != null && (loginInfo.bonusCash <= 0 || loginInfo.baseBonusCash <= 0)) {
			// No bonus cash and no ad, shortcut out
			if (!(GameContext.instance().ads != null
					&& GameContext.instance().ads.getDictionary("dialog") != null
					&& GameContext.instance().ads.getDictionary("dialog").getArray("ads") != null
					&& GameContext.instance().ads.getDictionary("dialog").getArray("ads").size() > 0)
					&& pendingMandatoryNotices.isEmpty()) {
				// If there is no ad then don't do anything
				synchronized (showingDialog) {
					showingDialog = false;
					cancelTimer();
				}

				return;
			}

		}

		// While an activity transition or overlay is active, another activity is on top, or the
		// game is in a nonzero mode, the timer keeps retrying.
		if (S8ActivityBase.isInternalActivityTransition() ||
				ViewUtil.showingOverlay() ||
				!(currentActivity() == CallCenter.getGameActivity()) ||
				CallCenter.getGameActivity().mode != 0) {
			startTimer();
			synchronized (showingDialog) {
				showingDialog = false;
			}

			return;
		}

		// The bonus shows only when both bonus amounts are positive. Setting bonusCash to 0 keeps
		// a later tick from showing it again.
		if (loginInfo != null && loginInfo.bonusCash > 0 && loginInfo.baseBonusCash > 0) {
			firstCall = false;

			DailyBonusView dailyBonusView = new DailyBonusView(instance().currentActivity(), loginInfo);
			dailyBonusView.show();

			// Zero out the bonus cash so we don't run the animation again
			loginInfo.bonusCash = 0;

			QuestManager.instance().updateDailyBonusCount();

			synchronized (showingDialog) {
				showingDialog = false;
			}
		} else {

			if (GameContext.instance().ads != null) {
				StormHashMap dialogMap = (StormHashMap) GameContext.instance().ads.get("dialog");
				if (dialogMap != null) {
					@SuppressWarnings("unchecked")
					ArrayList<PromotionAdDialog> adDialogs = (ArrayList<PromotionAdDialog>) dialogMap.get("ads");
					if (adDialogs != null && !adDialogs.isEmpty()) {
						boolean adShown = false;
						// Only the first ready ad is shown. The whole ad list is then cleared,
						// including ads that were not ready.
						for (PromotionAdDialog adModel : adDialogs) {
							if (adModel != null && adModel.isReady()) {
								PromotionAdDialogView adDialog = new PromotionAdDialogView(CallCenter.getGameActivity(), adModel);
								adDialog.refresh();
								adDialog.show();
								adShown = true;
								break;
							}
						}

						if (adShown) {
							adDialogs.clear();

							// We haven't checked the mandatoryNotices yet, so start a new timer
							if (!pendingMandatoryNotices.isEmpty()) {
								startTimer();
							}

							synchronized (showingDialog) {
								showingDialog = false;
							}

							return;
						}
					}
				}
			}

			// One notice is taken from the head of the list on each tick. A sale notice is dropped
			// unshown when there is no market product info, and a quest intro is dropped when its
			// quest is not new.
			if (pendingMandatoryNotices.size() > 0) {
				Object notice = pendingMandatoryNotices.remove(0);

				if (notice instanceof LimitedTimeItemNotice) {
					LimitedTimeItemNotice mandatoryNotice = (LimitedTimeItemNotice) notice;
					(new LimitedTimeItemDialogView(currentActivity(), mandatoryNotice)).show();
				} else if (notice instanceof AnnouncementNotice) {
					AnnouncementNotice mandatoryNotice = (AnnouncementNotice) notice;
					(new AnnouncementDialogView(currentActivity(), mandatoryNotice)).show();
				} else if (notice instanceof MandatoryNotice) {
					MandatoryNotice mandatoryNotice = (MandatoryNotice) notice;
					// A notice with text and a button uses the message dialog. A notice with no
					// text or no button uses the mandatory dialog.
					if (mandatoryNotice.text != null && mandatoryNotice.text.length() > 0) {
						if (!mandatoryNotice.hasButton) {
							showMandatoryDialog(mandatoryNotice);
						} else {
							MessageDialogView.getView(currentActivity(), "header_success.png", mandatoryNotice.text,
									mandatoryNotice.buttonText, mandatoryNotice.buttonImage, mandatoryNotice.action).show();
						}
					} else {
						showMandatoryDialog(mandatoryNotice);
					}
				} else if ((notice instanceof SaleNotice || notice instanceof GiftSaleNotice) &&
						GameContext.instance().androidMarketProductInfos != null &&
						!GameContext.instance().androidMarketProductInfos.isEmpty()) {
					// Sale notices are only shown when market product info is available

					if (notice instanceof SaleNotice) {
						SaleNotice saleNotice = (SaleNotice) notice;
						new SaleDialogView(currentActivity(), saleNotice).show();
					} else if (notice instanceof GiftSaleNotice) {
						GiftSaleNotice giftSaleNotice = (GiftSaleNotice) notice;
						new GiftSaleDialogView(currentActivity(), giftSaleNotice).show();
					}

				} else if (notice instanceof QuestIntroNotice) {
					QuestIntroNotice questIntroNotice = (QuestIntroNotice) notice;
					if (questIntroNotice.quest.isNew()) {
						new QuestAlertDialogView(AppBase.this, questIntroNotice.quest).show();
					}

				} else if (notice instanceof QuestCompletionNotice) {
					QuestCompletionNotice questCompletionNotice = (QuestCompletionNotice) notice;
					new QuestCompleteDialogView(AppBase.this, questCompletionNotice.quest).show();
				}
			}

			// The timer keeps running while notices remain, so the next one shows on the next
			// tick.
			if (pendingMandatoryNotices.isEmpty()) {
				cancelTimer();
			} else {
				startTimer();
			}

			synchronized (showingDialog) {
				showingDialog = false;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	public static SharedPreferences preferences() {
		return instance().preferences;
	}

	public static String getTime() {
		String result = String.valueOf(System.currentTimeMillis());
		// The first seven digits of the millisecond clock are dropped. A 13-digit value keeps its
		// last six digits, a short counter that wraps around.
		result = result.substring(7);
		return result;
	}

	@Override
	public void trimMemory() {
		super.trimMemory();
	}

	public static String memUsageInfo() {
		// Every byte count is divided by 1024*1024, so each figure in the string is in megabytes.
		final float mb = 1024 * 1024f;
		double am = getAvailableMemory() / mb;
		double vm = getVMAllocatedMemory() / mb;
		double gm = TextureManager.instance.memoryUsed() / mb;
		// The bitmap figure adds the app's tracked bitmap bytes to the VM's count of external
		// allocations.
		double bm = (S8Bitmap.memUsage() + VMRuntime.getRuntime().getExternalBytesAllocated()) / mb;

		double ta = getTotalAllocatedMemory() / mb;
		double sa = getSysAvailMemory() / mb;
		return String.format("AM:%6.2fMB VM:%6.2fMB TX:%6.2fMB BM:%6.2fMB TA:%6.2fMB SA:%7.2fMB", am, vm, gm, bm, ta, sa);
	}

	public static void printInfo(String info) {
	}

	public static float getMem() {
		final float mb = 1024 * 1024f;
		float nhm = Debug.getNativeHeapAllocatedSize() / mb;
		return nhm;
	}

	public static void printMemUsage(String name) {
		Log.d(MEMORY_TAG, name + ": " + memUsageInfo());
	}

	public static void markTime(String info) {
		markTime(info, false);
	}

	public static void markTime(String info, boolean addPrintMemUsage) {
	}

	@Override
	public boolean canPlaySound() {
		// Sound plays only after loadSound has finished, user info exists, and the user has
		// effects sound enabled.
		boolean canPlay = ConfigManager.instance().boolValue("SOUNDS_LOADED")
				&& GameContext.instance().userInfo != null && GameContext.instance().userInfo.isEffectsSoundEnabled();
		return canPlay;
	}

	public void enqueueTask(Runnable task) {
		if (!taskLoaded) {
			if (taskQueue == null) {
				taskQueue = new ArrayList<Runnable>();
			}

			taskQueue.add(task);
		}
	}

	/**
	 * Each queued task is posted to a Handler on the calling thread's Looper, so it runs after the
	 * current message. taskLoaded is set even when the queue is null, so later calls post nothing.
	 */
	public void processTaskQueue() {
		if (!taskLoaded) {
			if (taskQueue != null) {
				Handler handler = new Handler();

				for (Runnable task : taskQueue) {
					handler.post(task);
				}
			}

		}

		taskLoaded = true;
	}
}
