/*
 * Turns incoming binder transactions into calls on the MeasurementService methods that a subclass
 * implements. m0 receives the transaction code, reads that call's arguments from the data parcel
 * in a fixed order, calls q0_2.c on the parcel, and then invokes the matching method. Calls
 * without a result fall through to a shared reply that writes only the no-exception marker. Calls
 * with a result write the marker and the value themselves and return early.
 */
package measurement.binder;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.internal.measurement.p0_2;
import com.google.android.gms.internal.measurement.q0_2;
import com.google.android.gms.measurement.internal.aa;
import com.google.android.gms.measurement.internal.r9;

import java.util.List;

/**
 * Binder stub that reads IMeasurementService calls from the incoming parcel and
 * dispatches them to the methods of {@link MeasurementService}.
 */
public abstract class MeasurementServiceStub extends p0_2 implements MeasurementService {

  /**
   * The string passed to the superclass names the IMeasurementService interface this stub serves.
   */
  public MeasurementServiceStub() {
    super("com.google.android.gms.measurement.internal.IMeasurementService");
  }

  /**
   * Returns true for every code listed and false for any other code, such as 3 or 8, which falls
   * to default without touching the reply.
   */
  @Override
  protected final boolean m0(int code, Parcel data, Parcel reply, int flags) {
    List result;
    switch (code) {
      // Arguments must be read in the order the caller wrote them into the parcel; here a v_2 and
      // then an aa, each through its CREATOR.
      case 1: {
        com.google.android.gms.measurement.internal.v_2 event = (com.google.android.gms.measurement.internal.v_2) q0_2.a(data,
            com.google.android.gms.measurement.internal.v_2.CREATOR);
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        storeEvent(event, metadata);
        break;
      }
      case 2: {
        r9 event = (r9) q0_2.a(data, r9.CREATOR);
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        logEvent(event, metadata);
        break;
      }
      case 4: {
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        resetUserData(metadata);
        break;
      }
      case 5: {
        com.google.android.gms.measurement.internal.v_2 event = (com.google.android.gms.measurement.internal.v_2) q0_2.a(data,
            com.google.android.gms.measurement.internal.v_2.CREATOR);
        String propertyName = data.readString();
        String originApp = data.readString();
        q0_2.c(data);
        setUserProperty(event, propertyName, originApp);
        break;
      }
      case 6: {
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        onAppStop(metadata);
        break;
      }
      case 7: {
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        // The boolean comes after the aa here, but in case 14 it comes before the aa, so each case
        // keeps its own order.
        boolean includeInternal = q0_2.f(data);
        q0_2.c(data);
        result = getAllUserProperties(metadata, includeInternal);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case 9: {
        com.google.android.gms.measurement.internal.v_2 event = (com.google.android.gms.measurement.internal.v_2) q0_2.a(data,
            com.google.android.gms.measurement.internal.v_2.CREATOR);
        String subjectId = data.readString();
        q0_2.c(data);
        // For example, code 9 reads a v_2 and one string, and the reply then holds the
        // no-exception marker followed by the bytes from fetchConfigBytes.
        byte[] config = fetchConfigBytes(event, subjectId);
        reply.writeNoException();
        reply.writeByteArray(config);
        return true;
      }
      case 10: {
        // Code 10 carries only a long and three strings, read in that order, with no Parcelable.
        long timestamp = data.readLong();
        String originApp = data.readString();
        String propertyName = data.readString();
        String subjectId = data.readString();
        q0_2.c(data);
        setEventTimestamp(timestamp, originApp, propertyName, subjectId);
        break;
      }
      case 11: {
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        String appInstanceId = getAppInstanceId(metadata);
        reply.writeNoException();
        reply.writeString(appInstanceId);
        return true;
      }
      case 12: {
        com.google.android.gms.measurement.internal.d_2 conditionalProperty = (com.google.android.gms.measurement.internal.d_2) q0_2.a(data,
            com.google.android.gms.measurement.internal.d_2.CREATOR);
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        setConditionalUserProperty(conditionalProperty, metadata);
        break;
      }
      case 13: {
        com.google.android.gms.measurement.internal.d_2 conditionalProperty = (com.google.android.gms.measurement.internal.d_2) q0_2.a(data,
            com.google.android.gms.measurement.internal.d_2.CREATOR);
        q0_2.c(data);
        clearConditionalUserProperty(conditionalProperty);
        break;
      }
      // Here the two strings come before the boolean and the aa, unlike case 7, where the aa is
      // read first.
      case 14: {
        String originApp = data.readString();
        String subjectId = data.readString();
        boolean includeInternal = q0_2.f(data);
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        result = getUserProperties(originApp, subjectId, includeInternal, metadata);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case 15: {
        // Codes 15 and 17 are the list queries that read no aa; here three strings come before the
        // boolean.
        String contextPackage = data.readString();
        String subjectId = data.readString();
        String propertyName = data.readString();
        boolean includeInternal = q0_2.f(data);
        q0_2.c(data);
        result = getUserPropertiesByName(contextPackage, subjectId, propertyName, includeInternal);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case 16: {
        String originApp = data.readString();
        String propertyName = data.readString();
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        result = getConditionalUserPropertiesForApp(originApp, propertyName, metadata);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case 17: {
        String originApp = data.readString();
        String propertyName = data.readString();
        String subjectId = data.readString();
        q0_2.c(data);
        result = getConditionalUserProperties(originApp, propertyName, subjectId);
        reply.writeNoException();
        reply.writeTypedList(result);
        return true;
      }
      case 18: {
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        onAppStart(metadata);
        break;
      }
      case 19: {
        // The Bundle is unmarshalled with Bundle.CREATOR through the same q0_2.a helper as the
        // other parcelable arguments.
        Bundle parameters = (Bundle) q0_2.a(data, Bundle.CREATOR);
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        setDefaultEventParameters(parameters, metadata);
        break;
      }
      case 20: {
        aa metadata = (aa) q0_2.a(data, aa.CREATOR);
        q0_2.c(data);
        resetAnalyticsData(metadata);
        break;
      }
      default:
        return false;
    }
    // Reached only by the cases without a result, which break out of the switch; the reply then
    // holds just the no-exception marker.
    reply.writeNoException();
    return true;
  }
}
