/*
 * Declares the operations of a measurement API: reading the current time, the app instance id, the
 * GMP app id and the current screen, logging events with a Bundle of parameters, and getting,
 * setting or clearing user and conditional user properties.
 */
package measurement.binder;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Internal interface of the AppMeasurement API.
 */
public interface AppMeasurementApi {

    long getCurrentTimeMillis();

    void beginAdUnitExposure(String adUnitId);

    String getAppInstanceId();

    String getCurrentScreenClass();

    String getCurrentScreenName();

    String getGmpAppId();

    int getMaxUserProperties(String packagePath);

    List getConditionalUserProperties(String origin, String name);

    Map getUserProperties(String packagePath, String name, boolean ignoreSelf);

    void logEvent(String packagePath, String eventName, Bundle params);

    void clearConditionalUserProperty(String packagePath, String eventName, Bundle params);

    void setUserId(String userId);

    void setConditionalUserProperty(Bundle bundle);
}
