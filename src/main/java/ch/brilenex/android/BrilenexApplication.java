package ch.brilenex.android;

import com.garrelia.library.GarreliaApp;

/**
 * The application named in the manifest. GarreliaApp keeps the application context, so callers
 * reach it through the inherited static BrilenexApplication.getContext().
 */
public class BrilenexApplication extends GarreliaApp {
}
