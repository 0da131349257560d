/*
 * Declares the operations a measurement service exposes as an IInterface. They cover app start and
 * stop notices, event logging and storage, default event parameters, resetting data, and reading
 * and writing user properties and conditional user properties. MeasurementServiceStub unmarshals
 * each incoming call and invokes these methods. The values returned here are what it writes into
 * the reply parcel.
 */
package measurement.binder;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.measurement.internal.aa;
import com.google.android.gms.measurement.internal.r9;

import java.util.List;

/**
 * An interface to communicate with the Measurement service.
 */
public interface MeasurementService extends IInterface {

    String getAppInstanceId(
            aa metadata
    );

    void logEvent(
            r9 event,
            aa metadata
    );

    List getConditionalUserProperties(
            String originApp,
            String propertyName,
            String subjectId
    );

    void onAppStop(
            aa metadata
    );

    void clearConditionalUserProperty(
            com.google.android.gms.measurement.internal.d_2 conditionalProperty
    );

    void onAppStart(
            aa metadata
    );

    void setDefaultEventParameters(
            Bundle parameters,
            aa metadata
    );

    /**
     * The stub writes each returned List with writeTypedList, so its elements must be Parcelable
     * objects.
     */
    List getUserPropertiesByName(
            String contextPackage,
            String subjectId,
            String propertyName,
            boolean includeInternal
    );

    /**
     * The stub writes the returned array into the reply with writeByteArray, after the
     * no-exception marker.
     */
    byte[] fetchConfigBytes(
            com.google.android.gms.measurement.internal.v_2 event,
            String subjectId
    );

    void setEventTimestamp(
            long timestamp,
            String originApp,
            String propertyName,
            String subjectId
    );

    void setConditionalUserProperty(
            com.google.android.gms.measurement.internal.d_2 conditionalProperty,
            aa metadata
    );

    void resetUserData(
            aa metadata
    );

    List getConditionalUserPropertiesForApp(
            String originApp,
            String propertyName,
            aa metadata
    );

    void setUserProperty(
            com.google.android.gms.measurement.internal.v_2 event,
            String propertyName,
            String originApp
    );

    void storeEvent(
            com.google.android.gms.measurement.internal.v_2 event,
            aa metadata
    );

    void resetAnalyticsData(
            aa metadata
    );

    List getUserProperties(
            String originApp,
            String subjectId,
            boolean includeInternal,
            aa metadata
    );

    List getAllUserProperties(
            aa metadata,
            boolean includeInternal
    );
}
