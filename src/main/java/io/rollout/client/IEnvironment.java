/*
 * The five endpoint URLs an environment supplies; the Environment enum implements it.
 */
package io.rollout.client;

import java.net.URL;

/**
 * IEnvironment
 */
public interface IEnvironment {

    URL getServerURL();

    URL getAnalyticsURL();

    URL getCacheMissURL();

    URL getStateURL();

    URL getPushURL();
}
