package com.belratix.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: runs the game in a Robolectric session (StartSession) and exits with its outcome. */
public class StartLauncher {
	public static void main(String[] args) {
		// StartSession's single test is run as a whole JUnit run.
		Result result = new JUnitCore().run(StartSession.class);
		// Only the failures' stack traces are printed.
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Robolectric leaves threads behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
