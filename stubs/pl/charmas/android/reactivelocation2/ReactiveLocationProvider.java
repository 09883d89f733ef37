// Stand-in for ReactiveLocationProvider (pl.charmas.android:android-reactive-location2): it
// forwards to Google Play services, which these machines lack.
// Detected activities come from one shared feed that the device (a run or a test) reports into;
// the last known location comes from Android's LocationManager.
package pl.charmas.android.reactivelocation2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.location.ActivityRecognitionResult;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;
import java.util.concurrent.Callable;

public class ReactiveLocationProvider {

    private static final PublishSubject<ActivityRecognitionResult> DETECTED_ACTIVITIES = PublishSubject.create();

    private final Context context;

    public ReactiveLocationProvider(Context context) {
        this.context = context;
    }

    // The device reports an activity to every current subscriber.
    public static void onActivityDetected(ActivityRecognitionResult result) {
        DETECTED_ACTIVITIES.onNext(result);
    }

    // The interval is how often the device would report; here the device reports when it does.
    public Observable<ActivityRecognitionResult> getDetectedActivity(int detectionIntervalMillis) {
        return DETECTED_ACTIVITIES;
    }

    // The first last-known fix of GPS, network and passive; completes empty when none has one.
    public Observable<Location> getLastKnownLocation() {
        return Observable.defer(new Callable<ObservableSource<Location>>() {
            @Override
            public ObservableSource<Location> call() {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                        LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        return Observable.just(location);
                    }
                }
                return Observable.empty();
            }
        });
    }
}
