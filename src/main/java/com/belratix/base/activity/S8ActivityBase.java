/*
 * Base activity that keeps an app-wide activity stack, per-class saved fields, launch throttling,
 * an info message banner and drawable cleanup in step with the Android lifecycle. onCreate pushes
 * the activity onto the stack held by the app base in the ConfigManager registry, copies saved
 * public fields back in, runs the subclass onCreate() hook and then an optional reflective
 * callback. Launches share one static transition flag and start time under the class lock, so
 * requests within one second of a launch are dropped until onResume or the game-loop monitor
 * clears the flag. The static instance() gives callers the on-screen activity of a class, or a
 * detached cached instance filled from saved fields.
 */
package com.belratix.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.AppConfig;
import com.belratix.app.activity.AppActivity;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.base.ConfigManager;
import com.belratix.base.Deallocable;
import com.belratix.base.RootAppBase;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.controllers.RootGameController;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ImageUtil;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;

import dalvik.system.VMRuntime;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

public class S8ActivityBase extends AppActivity implements Refreshable, Deallocable
{
    /**
     * Set in onCreate() and cleared in onDestroy and dealloc; on a temporary instance built by
     * instance() it points at the on-screen activity instead, so getContext reaches live views.
     */
    protected S8ActivityBase thisActivity;

    /**
     * Static, so one flag covers all activities; it is true from an allowed launch until the next
     * onResume or until the monitor sees the one-second window pass.
     */
    private static boolean isInActivityTransition = false;
    /**
     * True for launches made through startActivity; onPause reads it to keep the game GL view
     * running across in-app switches, and startExternalActivity sets it false so the view stops.
     */
    private static boolean internalActivityTransition = false;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, compared against the window below.
     */
    private static long activityTransitionStartTime;
    /**
     * Launch requests arriving under this many milliseconds after the last allowed one are
     * dropped; with a start at 5000, a request at 5600 (diff 600) is dropped, one at 6000 (diff
     * 1000) passes.
     */
    private static final long maxActivityTransitionDelayMillisec = 1000;
    /**
     * Built once by startUIEnabledMonitoring; the null check there keeps it from being registered
     * twice.
     */
    private static GameLoopTimerSelector uiEnabledUpdateSelector;
    /**
     * One detached instance per activity class, made by instance() when that class is not on
     * screen; isTemporaryInstance and releaseInstance test identity against this map.
     */
    private static HashMap<Class<?>, S8ActivityBase> temporaryInstances = new HashMap<Class<?>, S8ActivityBase>();

    // True when the activity is created without a saved instance state.
    protected boolean isUserCreation;
    protected String onClosePageName;

    /**
     * Element 0 is a method name String and each later element a Pair of parameter type and
     * argument; a list of "open" and Pair(Integer.TYPE, 3) calls the public open(int) with 3 after
     * creation.
     */
    public List<Object> onCreateCallback;

    // Information message.
    protected TextView infoMessageLabel;
    /**
     * This class never assigns the label or this view; every info message method does nothing
     * unless both are non-null.
     */
    protected View infoMessageView;

    /**
     * Lets onDestroy skip unbinding when finish has already done it.
     */
    private boolean hasViewsToUnbind=true;
    /**
     * Makes popActivity run once, whichever of finish and onDestroy runs first.
     */
    private boolean activityPushedIntoAppBase;
    /**
     * Cached heap limit; 0 means it has not been read yet.
     */
    static long maxmem = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		// Pushing before restoreStates and the hook lets code run during creation see this
		// activity as the current one.
		super.onCreate(savedInstanceState);

		System.gc();

		RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
		appBase.pushActivity(this);
		this.activityPushedIntoAppBase = true;

		// True on a fresh launch, false when the system recreates the activity from a saved
		// bundle.
		this.isUserCreation = savedInstanceState == null;

		// Call every time we get created.
		restoreStates();

		// The subclass hook runs after restoreStates, so it sees fields already filled from the
		// saved map.
		onCreate();

		runOnCreateCallback();
	}

    public boolean isTablet()
    {
      Display display = getWindowManager().getDefaultDisplay();
      DisplayMetrics dm = new DisplayMetrics();
      display.getMetrics(dm);
      // Divides each pixel dimension by dots per inch to get inches; 1280x800 at 160 dpi gives 8
      // by 5, a diagonal of about 9.43, so tablet, while 1920x1080 at 480 dpi gives about 4.59, so
      // not.
      double x = (double) dm.widthPixels / dm.densityDpi;
      double y = (double) dm.heightPixels / dm.densityDpi;
      double screenInches = Math.sqrt(x * x + y * y);
      if (screenInches >= 6)
        return true;

      return false;
    }

	/**
	 * Builds parallel type and argument arrays from the Pairs and looks the method up with
	 * getMethod, which finds only public methods, inherited ones included; any lookup, cast or
	 * invoke exception ends the attempt without a call.
	 */
	private void runOnCreateCallback() {
		if (onCreateCallback != null && onCreateCallback.size() > 0) {
			String methodName = (String)onCreateCallback.get(0);

			Class<?> curClass = this.getClass();
			Class<?>[] types = new Class<?>[onCreateCallback.size() - 1];
			Object[] parameters = new Object[onCreateCallback.size() - 1];

			try {
				for (int i = 1; i < onCreateCallback.size(); ++i) {
					Pair<Class<?>, Object> entry = (Pair<Class<?>, Object>)onCreateCallback.get(i);
					types[i - 1] = entry.first;
					parameters[i - 1] = entry.second;
				}

				Method method = curClass.getMethod(methodName, types);

				if (method != null) {
					method.invoke(this, parameters);
				}
			} catch (Exception e) {
			}
		}

		// Cleared here and, through CallCenter, under this class's simple name, whether or not the
		// call succeeded.
		onCreateCallback = null;
		CallCenter.set(getClass().getSimpleName(), "onCreateCallback", null);
	}

	static public long getAvailableMemory()
	{
		if (maxmem == 0) {
			maxmem = Runtime.getRuntime().maxMemory();
		}
		long eba = VMRuntime.getRuntime().getExternalBytesAllocated();
		// Subtracts external allocations and the heap size already reserved from the limit; with
		// 64 MB max, 10 MB external and 30 MB reserved it returns 24 MB, counting reserved but
		// unused heap as taken.
		long free = maxmem - eba - Runtime.getRuntime().totalMemory();
		return free;
	}

    private void showMemUsage (String where)
    {
    }

    /**
     * Subclass hook called from onCreate(Bundle); an override must call super so thisActivity and
     * the unbind flag are set.
     */
    protected void onCreate()
	{
		thisActivity = this;
		hasViewsToUnbind = true;

		showMemUsage("onCreate()");
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
    	super.onStart();
    }

    // Note that we need to call super's methods to keep in sync with the lifecycle of this activity.
    @Override
    protected void onResume()
    {
        super.onResume();
        // A newly resumed activity ends any transition, so both flags clear and the UI is
        // re-enabled before the GL view restarts.
        ViewUtil.changeOverlaysOwnerIfNeeded(this);
        internalActivityTransition = false;
        isInActivityTransition = false;
        setUIEnabled(true);
        GameActivity ga = CallCenter.getGameActivity();
        if (ga!=null)
            ga.startGlView();

        // The game controller is told of the resume only once the app has finished loading.
        if (RootAppBase.hasLoaded)
            GameController.instance().gameResumed();
    }

    @Override
    protected void onPause ()
    {
    	// store for later return
        saveStates();
        // Field values are saved before pausing; the GL view stops only when leaving through an
        // external launch or the app going to the background, not during an in-app switch.
        if (internalActivityTransition == false
        	&& CallCenter.getGameActivity()!=null)
        {
        	CallCenter.getGameActivity().stopGlView();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory()
	{
		// The scene's low-memory handler is posted to the GL thread instead of being called on the
		// main thread where this callback arrives.
		Runnable s = new Runnable() {
			public void run() {
				DriveEngine.currentScene.onLowMemory();
			}
		};
		AppBase.runOnGLThread(s);

		super.onLowMemory();
		System.gc();
	}

    @Override 
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override 
    protected void onDestroy()
    {
        super.onDestroy();
        // Mirrors finish: pops only if still pushed, then unbinds the content views only if finish
        // has not already done so.
        if (this.activityPushedIntoAppBase) {
	        RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
	        appBase.popActivity(this);
	        this.activityPushedIntoAppBase = false;
        }
        
        thisActivity = null;
        if (hasViewsToUnbind)
        {
	        unbindDrawables( getWindow().getDecorView().findViewById(android.R.id.content));
        	hasViewsToUnbind = false;
        }
        
    }

    /**
     * Same throttling as startActivity(Intent), plus it drops a request whose component class
     * equals the current activity's class; the intent must carry an explicit component or
     * getComponent() returns null.
     */
    public void startActivity(Intent i,int anim,int sound)
    {

        RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");

        synchronized (S8ActivityBase.class)
        {
        	boolean allowTransition = true;

        	if (isInActivityTransition)
        	{
            	long now = System.currentTimeMillis();
            	long diff = now - activityTransitionStartTime;
        		if (diff < maxActivityTransitionDelayMillisec)
        		{
        			// In activity transition, ignore this transition request.
        			allowTransition = false;
        		}
        	}

        	if (allowTransition)
        	{
                S8ActivityBase currentActivity = appBase.currentActivity();
                // Ignore a request to start the activity that is already current.
                if(i.getComponent().getClassName().equals(currentActivity.getClass().getName())){
	     			allowTransition = false;
                }
        	}
        	
        	// The flags and start time are set inside the lock so a concurrent request sees the
        	// transition before this one launches.
        	if (allowTransition)
        	{
	            internalActivityTransition = true;
	            isInActivityTransition = true;
	            activityTransitionStartTime = System.currentTimeMillis();
	            setUIEnabled(false);
        	}

        	if (!allowTransition)
        	{
        		return;
        	}
        }
       
        // The launch itself runs outside the lock; the new activity slides in from the left and
        // this one leaves with anim, and a sound of 0 plays nothing.
        super.startActivity(i);
    
        
        overridePendingTransition(android.R.anim.slide_in_left,anim);
        
        if(sound!=0){
     		appBase.playSound(sound);
         }
        
    }

    /**
     * Throttled launch that marks the switch as internal, so onPause keeps the GL view running; it
     * does not check for the same activity.
     */
    @Override
    public void startActivity(Intent i)
    {	synchronized (S8ActivityBase.class) {
    	boolean allowTransition = true;

    	if (isInActivityTransition)
    	{
        	long now = System.currentTimeMillis();
        	long diff = now - activityTransitionStartTime;
    		if (diff < maxActivityTransitionDelayMillisec)
    		{
    			// In activity transition, ignore this transition request.
    			allowTransition = false;
    		}
    	}

    	if (allowTransition)
        {
	        internalActivityTransition = true;
	        isInActivityTransition = true;
	        activityTransitionStartTime = System.currentTimeMillis();
	
	        setUIEnabled(false);
        }

    	if (!allowTransition)
    	{
    		return;
    	}

    }
        super.startActivity(i);
    }

    /**
     * Same throttling, but internalActivityTransition is set false, so this activity's onPause
     * stops the game GL view.
     */
    public void startExternalActivity(Intent i)
    {
    	synchronized (S8ActivityBase.class) {
        	boolean allowTransition = true;

        	if (isInActivityTransition)
        	{
            	long now = System.currentTimeMillis();
            	long diff = now - activityTransitionStartTime;
        		if (diff < maxActivityTransitionDelayMillisec)
        		{
        			// In activity transition, ignore this transition request.
        			allowTransition = false;
        		}
        	}

        	if (allowTransition)
	        {
		        internalActivityTransition = false;
		        isInActivityTransition = true;
		        activityTransitionStartTime = System.currentTimeMillis();
		
		        setUIEnabled(false);
	        }

        	if (!allowTransition)
        	{
        		return;
        	}
	    }

        super.startActivity(i);
    }

    @Override
    public void finish()
    {
        // Pops the stack entry, releases cached images, unbinds drawables and clears the unbind
        // flag, so onDestroy later skips both pop and unbind.
        super.finish();
        
        if (this.activityPushedIntoAppBase) {
	        RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
	        appBase.popActivity(this);
	        this.activityPushedIntoAppBase = false;
        }
        
        ImageUtil.instance().releaseImages();

        unbindDrawablesIfNeeded();
        
        System.gc();
    
        showMemUsage("finish()");
    }

    public void finish(int anim,int sound)
    {
        finish();
        // Exit uses anim with no enter animation; sound 0 plays nothing.
        overridePendingTransition(0 ,anim);
        if(sound!=0)
    	{
        	RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
        	appBase.playSound(sound);
    	}
    }
    /**
     * Checks the window under the lock and launches through startActivity(Intent), which takes the
     * same lock again because Java monitors are reentrant; it then finishes this activity with no
     * animation.
     */
    public void transitToActivity(Intent intent,int anim1,int anim2,int sound)
    {
    	synchronized (S8ActivityBase.class) {
    	    boolean allowTransition = true;
    	
    		if (isInActivityTransition)
    		{
            	long now = System.currentTimeMillis();
            	long diff = now - activityTransitionStartTime;
    	    	if (diff < maxActivityTransitionDelayMillisec)
    	    	{
    	    		// In activity transition, ignore this transition request.
    	    		allowTransition = false;
    	    	}
    		}
    	
	    	if (allowTransition)
	    	{
		    	startActivity(intent);
	    	}
	    
	    	if (!allowTransition)
	    	{
	    		return;
	    	}
    	}
		
    	finish();
    	overridePendingTransition(0 ,0);
    	
    	if(sound!=0)
    	{
        	RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
        	appBase.playSound(sound);
    	}
    }
    
    public String apiContext()
    {
        // Fully qualified class name of the runtime subclass.
        return this.getClass().getName();
    }

    /**
     * Restore saved states.
     */
    protected void restoreStates()
	{
        // getFields returns public fields, inherited ones included; a missing key or null value
        // leaves the field unchanged, a type mismatch is logged and skipped, and a null map
        // restores nothing.
        StormHashMap states = CallCenter.getActivityStates(getClass());

        if (states != null) {
            Field[] fields = getClass().getFields();

            for (int i = 0; i < fields.length; i++) {
                Object v = states.get(fields[i].getName());
                if (v != null) {
                    try {
                        fields[i].set(this, v);
                    } catch (Exception e) {
                        Log.e("Storm8", "restore activity state error at field:" + fields[i].getName());
                    }
                }
            }
        }
    }

    /**
     * Save current states.
     */
    protected void saveStates()
	{
        // Only fields CallCenter.canFieldBeSaved accepts are stored; null values are put too,
        // though restoreStates will not copy them back.
        StormHashMap states = CallCenter.getActivityStates(getClass());

        if (states != null) {
            Field[] fields = getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
            	if (CallCenter.canFieldBeSaved(fields[i])) {
            		try {
            			states.put(fields[i].getName(), fields[i].get(this));
            		} catch (Exception e) {
            			Log.e("Storm8", "save activity state error at field:" + fields[i].getName() + " in class "+this.toString(), e);
            		}
            	}
            }
        }

    }
    
    @Override
    public void refresh()
    {
    }

    /**
     * refresh is empty in this class, so this does something only in subclasses that override
     * refresh.
     */
    public void refreshPage()
    {
    	refresh();
    }

    ///////////////////////////////////////////////////////
    // Forward jump logic
    ///////////////////////////////////////////////////////

    public void jumpToSection(String path)
    {
    }

    ///////////////////////////////////////////////////////
    // Button's tap callbacks
    ///////////////////////////////////////////////////////
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        boolean ret=true;
        // Only the release of the centre button goes to the confirm handler and is consumed; its
        // press and all other keys go to the default dispatch.
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER
        		&&event.getAction()==KeyEvent.ACTION_UP)
        {
        	ViewUtil.handleConfirmPressed();
         }
        else
        {
        	ret=super.dispatchKeyEvent(event);
        }
        
        return ret;
    }

    ///////////////////////////////////////////////////////
    // Information message
    ///////////////////////////////////////////////////////

    public void showInfoMessage(final String message, int sound,final int displayTimeInSeconds)
    {
        {
        	// Both views are needed; a label or view of null makes the call a no-op.
        	if (this.infoMessageLabel != null
        		&& this.infoMessageView != null)
	    	{
        		// Drops a pending hide timer from an earlier message so it cannot cut the new
        		// message short.
        		GameController.instance().removeGameLoopTimerSelector("S8Activity.fadeInfoMessage");

	    		this.infoMessageLabel.setText(message);

	    		// 1. Fade in;
	    		// 2. Fade out.
                Animation infoMessageAnimation = AnimationUtils.loadAnimation(this,ResourceHelper.getAnim("show_info_message"));

                // All the other animations's zOrder should be smaller than the info message's animation.
                infoMessageAnimation.setZAdjustment(1);

	    		infoMessageAnimation.setAnimationListener(new Animation.AnimationListener() {
                                      @Override
                                      public void onAnimationStart(Animation animation)
                                      {
                                          infoMessageView.setVisibility(View.VISIBLE);
                                      }

                                      @Override public void onAnimationRepeat(Animation animation) { /* No code */ }

                                      @Override
                                      public void onAnimationEnd(Animation animation)
                                      {
                                          // A display time of 0 or less schedules no hide, so the
                                          // message stays until hidden; 3 seconds with a
                                          // multiplier of 1.5 hides it after 4.5.
                                          if (displayTimeInSeconds > 0) {
                                              RootGameContext gcontext = (RootGameContext)ConfigManager.instance().getValue("GameContext");
                                              float delay = displayTimeInSeconds * gcontext.getNewbieHelpTextDelayMultiplierInSeconds();

                                              // The timer uses the same name removed at the start,
                                              // so a new message cancels it.
                                              GameLoopTimerSelector fadeInfoMessageTimerSelector = GameLoopTimerSelector.timerSelector("S8Activity.fadeInfoMessage", new Runnable() {
                                                                                                                                           @Override
                                                                                                                                           public void run()
                                                                                                                                           {
                                                                                                                                               hideInfoMessage();
                                                                                                                                           }
                                                                                                                                       }, delay, 0, true);
                                              RootGameController gameController = (RootGameController)ConfigManager.instance().getValue("GameController");
                                              gameController.addGameLoopTimerSelector(fadeInfoMessageTimerSelector);
                                          }
                                      }
                                  }
                                 );

                        this.infoMessageView.startAnimation(infoMessageAnimation);
                        this.infoMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resolves the string from the app base context's resources before showing it.
     */
    public void showInfoMessage(int stringId, int sound, int displayTimeInSeconds)
    {
        RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
        String message = appBase.getBaseContext().getResources().getString(stringId);
        showInfoMessage(message, sound, displayTimeInSeconds);

    }

    /**
     * Display time 0, so this message is not hidden automatically.
     */
    public void showInfoMessage(final String message,int sound)
    {
        showInfoMessage(message, sound, 0);
    }

    public void hideInfoMessage()
    {
        // Runs only while the view is VISIBLE, so repeated calls or a late timer after an instant
        // hide do nothing.
        if (this.infoMessageLabel != null
            && this.infoMessageView != null
            && this.infoMessageView.getVisibility() == View.VISIBLE) {

            Animation infoMessageAnimation = AnimationUtils.loadAnimation(this,
                ResourceHelper.getAnim("hide_info_message"));

            // -1 is Animation.ZORDER_BOTTOM, placing the fade-out under other animations; the view
            // becomes GONE only when it ends.
            infoMessageAnimation.setZAdjustment(-1);
            infoMessageAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                          public void onAnimationStart(Animation animation) {
                                                                    }

                                                          public void onAnimationRepeat(Animation animation) {
                                                                    }

                                                          public void onAnimationEnd(Animation animation) {
                                                              infoMessageView.setVisibility(View.GONE);
                                                          }
                                                      }
            );

            this.infoMessageView.startAnimation(infoMessageAnimation);
        }
    }

    /**
     * Hides with no animation; a pending fade timer is left in place, but its later
     * hideInfoMessage call finds the view not visible and does nothing.
     */
    public void hideInfoMessageInstantly()
    {
        if (this.infoMessageLabel != null
                && this.infoMessageView != null) {
        	this.infoMessageView.setVisibility(View.GONE);
        }
    }

    public static boolean isInternalActivityTransition()
    {
        return internalActivityTransition;
    }

    /**
     * Registers a game-loop timer once; each run checks whether a transition has lasted at least
     * the one-second window and, if so, clears both flags and re-enables the current activity's
     * UI, so a launch whose target never resumes does not leave input disabled.
     */
    public static void startUIEnabledMonitoring()
    {
        if (uiEnabledUpdateSelector == null) {
            uiEnabledUpdateSelector = 
                    GameLoopTimerSelector.timerSelector("S8Activity.uiEnabledUpdateSelector", new Runnable() {
                                                            @Override
                                                            public void run()
                                                            {

                                                                if (isInActivityTransition)
                                                                {
                                                                	long now = System.currentTimeMillis();
                                                                	long diff = now - activityTransitionStartTime;
                                                                	if (diff >= maxActivityTransitionDelayMillisec)
                                                                	{
	                                                                    synchronized (S8ActivityBase.class)
	                                                                    {
	                                                                        internalActivityTransition = false;
	                                                                        isInActivityTransition = false;
	
	                                                                        RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
	                                                                        appBase.currentActivity().setUIEnabled(true);
	                                                                    }
                                                                    }
                                                                }
                                                            }
                                                        }, 0, 1, true);
            RootGameController gameController = (RootGameController)ConfigManager.instance().getValue("GameController");
            gameController.addGameLoopTimerSelector(uiEnabledUpdateSelector);
        }
    }

    /**
     * Empty here; called with false when a launch is allowed and with true on resume or monitor
     * timeout.
     */
    public void setUIEnabled(boolean enabled)
    {
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * GameActivity comes from CallCenter; otherwise the current activity is returned if it is an
     * instance of the class, subclasses included. Else a cached or newly built instance (public
     * no-arg constructor, null on failure) is filled by restoreStates each call; it is constructed
     * directly, never launched. T must be an activity type of this hierarchy for the cast to hold.
     */
    public static <T> T instance(Class<T> activityClass)
    {
        S8ActivityBase ret;

        if (activityClass == GameActivity.class) {
            ret = CallCenter.getGameActivity();
        } else {
            RootAppBase appBase = (RootAppBase)ConfigManager.instance().getValue("AppBase");
            S8ActivityBase currentActivity = appBase.currentActivity();

            if (!(activityClass.isInstance(currentActivity))) {
                ret = temporaryInstances.get(activityClass);

                if (ret == null) {
                    try {
                        Constructor<?> cons = activityClass.getConstructor();
                        ret = (S8ActivityBase)cons.newInstance();
                        temporaryInstances.put(activityClass, ret);
                    } catch (Exception e) {
                        Log.e("Storm8", "CallCenter.VC: Cannot find constructor of class " + activityClass, e);
                        return null;
                    }
                }

                ret.restoreStates();

                // Ensure that the instance references all the object of the correct
                // current activity.
                ret.thisActivity = appBase.currentActivity();
            } else {
                ret = currentActivity;
            }
        }

        return (T)ret;
    }

    /**
     * Saves the instance's fields back to the per-class map so changes made through it persist;
     * only the cached temporary instance is deallocated, and it stays in the map with thisActivity
     * reset on its next instance() call.
     */
    public static void releaseInstance(S8ActivityBase activityInstance)
    {
        activityInstance.saveStates();

        if (temporaryInstances.get(activityInstance.getClass()) == activityInstance) {
            activityInstance.dealloc();
        }
    }

    // Shortcut for some sub-classes to obtain their own instances.
    public S8ActivityBase getContext()
    {
        return thisActivity;
    }

    /**
     * Identity check, so the on-screen activity of the same class returns false.
     */
    public boolean isTemporaryInstance()
    {
        return temporaryInstances.get(getClass()) == this;
    }

    @Override
    public void dealloc()
    {
        thisActivity = null;
    }
    
    /**
     * Unbinds the whole content tree and clears the flag so onDestroy does not repeat it.
     */
    private void unbindDrawablesIfNeeded()
    {
        String activityName = this.getClass().getSimpleName();
        AppConfig.activitiesThatClearDrawables.contains(activityName);
        unbindDrawables(getWindow().getDecorView().findViewById(android.R.id.content));
        hasViewsToUnbind = false;
    }
    
    /**
     * Depth-first: each view's background and image drawables have their callbacks cleared so they
     * stop referencing the view, children are unbound before removal, and the
     * UnsupportedOperationException that adapter views throw from removeAllViews is caught so the
     * walk goes on.
     */
    static public void unbindDrawables(View view) {
    	if (view == null) {
    		return;
    	}
    	if (view.getBackground() != null) {
    		view.getBackground().setCallback(null);
    		view.setBackgroundDrawable(null);
    	}
    	if ((view instanceof ImageView)==true) {
    		if(((ImageView)view).getDrawable()!=null)
    		{
	    		((ImageView)view).getDrawable().setCallback(null);
	    		((ImageView)view).setImageDrawable(null);
    		}
    	}
    	if (view instanceof ViewGroup) {
    		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
    			unbindDrawables(((ViewGroup) view).getChildAt(i));
    		}
       		try
       		{
       			((ViewGroup) view).removeAllViews();
       		}
       		catch (java.lang.UnsupportedOperationException ex)
       		{
       			
       		}
    	}
    }

	@Override
	public void setContentView(int layoutId)
	{
		// Inflates with a null root and no attach, so the layout root's own layout_ attributes are
		// not applied from a parent before it is set as content.
		View view = S8LayoutInflater.getInflater(this).inflate(
		        layoutId, null, false);

		setContentView(view);
	}
}
