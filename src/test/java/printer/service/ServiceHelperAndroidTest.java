package printer.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import app.reset.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceHelperAndroidTest {
    private static Bundle bundle(String value) {
        Bundle b = new Bundle();
        b.putString("k", value);
        return b;
    }

    private static String error(Runnable read) {
        return assertThrows(ParcelParseException.class, read::run).getMessage();
    }

    @Test
    public void readersReadBackWhatWritersWrote() {
        Parcel p = Parcel.obtain();
        int header = AppUtils.beginHeader(p, 20293);
        AppUtils.writeString(p, 2, "hello");
        AppUtils.writeIntPair(p, 3, 4);
        p.writeInt(42);
        AppUtils.writeIntPair(p, 4, 4);
        p.writeInt(1);
        AppUtils.writeParcelable(p, 5, bundle("one"), 0);
        AppUtils.writeParcelableArray(p, 6, new Bundle[] {bundle("two"), null}, 0);
        AppUtils.writeString(p, 7, "skipped");
        AppUtils.writeIntPair(p, 8, 0);
        AppUtils.writeString(p, 9, null); // null values write nothing
        AppUtils.writeParcelable(p, 9, null, 0);
        AppUtils.finishHeader(p, header);
        p.setDataPosition(0);

        int end = ServiceHelper.readObjectHeader(p);
        assertEquals(p.dataSize(), end);
        assertEquals("hello", ServiceHelper.readString(p, p.readInt()));
        assertEquals(42, ServiceHelper.readInt(p, p.readInt()));
        assertTrue(ServiceHelper.readBoolean(p, p.readInt()));
        assertEquals("one", ((Bundle) ServiceHelper.readParcelable(p, p.readInt(), Bundle.CREATOR)).getString("k"));
        Object[] array = ServiceHelper.readTypedArray(p, p.readInt(), Bundle.CREATOR);
        assertEquals(2, array.length);
        assertEquals("two", ((Bundle) array[0]).getString("k"));
        assertNull(array[1]);
        ServiceHelper.skipField(p, p.readInt());
        assertNull(ServiceHelper.readString(p, p.readInt())); // zero size reads as null
        ServiceHelper.checkReadEnd(p, end);
        p.recycle();
    }

    @Test
    public void badHeaderSizeAndOverreadThrow() {
        Parcel p = Parcel.obtain();
        p.writeInt(0x1234);
        p.setDataPosition(0);
        assertEquals("Expected object header. Got 0x1234 Parcel: pos=4 size=4", error(() -> ServiceHelper.readObjectHeader(p)));
        p.setDataPosition(0);
        AppUtils.writeIntPair(p, 3, 8);
        p.writeLong(7L);
        p.setDataPosition(0);
        assertEquals("Expected size 4 got 8 (0x8) Parcel: pos=4 size=12", error(() -> ServiceHelper.readInt(p, p.readInt())));

        // The string field follows the object, so reading it runs past the object's end.
        Parcel q = Parcel.obtain();
        int header = AppUtils.beginHeader(q, 20293);
        AppUtils.writeIntPair(q, 3, 4);
        q.writeInt(1);
        AppUtils.finishHeader(q, header);
        AppUtils.writeString(q, 4, "x");
        q.setDataPosition(0);
        int end = ServiceHelper.readObjectHeader(q);
        assertEquals(1, ServiceHelper.readInt(q, q.readInt()));
        error(() -> ServiceHelper.checkReadEnd(q, end + 4)); // reading too little throws too
        ServiceHelper.readString(q, q.readInt());
        int size = q.dataSize();
        assertEquals("Overread allowed size end=16 Parcel: pos=" + size + " size=" + size, error(() -> ServiceHelper.checkReadEnd(q, end)));
    }

    @Test
    public void isWearDeviceNeedsACachedWatchAndCnFeature() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ServiceHelper.watchFlag = ServiceHelper.cnGoogleFlag = null;
            assertFalse(ServiceHelper.isWearDevice(context));
            ServiceHelper.watchFlag = ServiceHelper.cnGoogleFlag = null;
            shadowOf(context.getPackageManager()).setSystemFeature("cn.google", true);
            assertFalse(ServiceHelper.isWearDevice(context)); // not a watch
            ServiceHelper.watchFlag = ServiceHelper.cnGoogleFlag = null;
            shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
            assertTrue(ServiceHelper.isWearDevice(context));
            shadowOf(context.getPackageManager()).setSystemFeature("cn.google", false);
            assertTrue(ServiceHelper.isWearDevice(context)); // cached, not re-read
        } finally {
            ServiceHelper.watchFlag = ServiceHelper.cnGoogleFlag = null;
        }
    }
}
