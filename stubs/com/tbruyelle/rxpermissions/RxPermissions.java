// Replacement for RxPermissions on RxJava 1 (the library is not on Maven Central): granted
// permissions are emitted at once; the others are asked of the system through a headless
// fragment, and emitted when its answer comes.
package com.tbruyelle.rxpermissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.subjects.AsyncSubject;

public class RxPermissions {
    static final String TAG = "RxPermissions";
    private static final int REQUEST_CODE = 42;
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public Observable<Permission> requestEach(String... permissions) {
        List<Observable<Permission>> answers = new ArrayList<>();
        List<String> asked = new ArrayList<>();
        for (String permission : permissions) {
            // This stub checks only whether the permission is granted; the library also reports a
            // permission revoked by policy as denied without asking.
            if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                answers.add(Observable.just(new Permission(permission, true, false)));
            } else {
                asked.add(permission);
            }
        }
        if (!asked.isEmpty()) {
            RequestFragment fragment = fragment();
            for (String permission : asked) {
                AsyncSubject<Permission> answer = AsyncSubject.create();
                // A permission that is already pending gets a new subject here, which replaces the
                // old one; the library reuses the pending subject and does not ask again.
                fragment.pending.put(permission, answer);
                answers.add(answer);
            }
            fragment.requestPermissions(asked.toArray(new String[0]), REQUEST_CODE);
        }
        return Observable.merge(answers);
    }

    private RequestFragment fragment() {
        RequestFragment fragment = (RequestFragment) activity.getFragmentManager().findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new RequestFragment();
            activity.getFragmentManager().beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    public static class RequestFragment extends Fragment {
        final Map<String, AsyncSubject<Permission>> pending = new HashMap<>();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (int i = 0; i < permissions.length; i++) {
                AsyncSubject<Permission> answer = pending.remove(permissions[i]);
                if (answer != null) {
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    answer.onNext(new Permission(permissions[i], granted,
                            getActivity().shouldShowRequestPermissionRationale(permissions[i])));
                    answer.onCompleted();
                }
            }
        }
    }
}
