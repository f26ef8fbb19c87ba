/*
 * Base for the app's Robolectric tests: it starts activities through their full lifecycle, follows
 * the intents they start, and simulates the outside world. startUpdateServer routes HTTP through
 * JVM proxy properties, and stopUpdateServer clears them after each test. receiveSms builds a raw
 * PDU and broadcasts it. sentSms and waitFor poll the main looper, because some work runs on other
 * threads. Most helpers call idle, so posted main-thread work is finished before any assertion.
 */
package com.nortatix.venkasuremobilesecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/**
 * What the app's tests share: starting screens as Android does and following the ones they open.
 */
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;

    /**
     * Starts the update server stand-in on a free port over the folder; the app reaches it
     * through the JVM's proxy setting.
     */
    protected void startUpdateServer(File data) throws IOException {
        // Port 0 lets the server choose; getPort returns the port actually bound.
        server = new UpdateServer(data, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopUpdateServer() {
        // Only tests that started a server had the proxy set, so only they clear it.
        if (server != null) {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    protected static void write(File file, String content) throws IOException {
        // Missing folders are created first, so callers can write nested paths such as
        // DCIM/photo.jpg.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Hex of "demo-trojan-marker", the signature of the databases the tests write. */
    protected static final String TROJAN = "64656d6f2d74726f6a616e2d6d61726b6572";

    protected void writeDatabase() throws IOException {
        // Writes one entry, Demo.Trojan, to the path the updater reports as its default database.
        write(com.telnolin.android.databaseupdates.IkarusDatabaseUpdater.getDefaultDatabasePath(app),
                "VDB 1 2026-12-01\nDemo.Trojan\t" + TROJAN + "\n");
    }

    /** Installs a package whose APK is the given file, as the package manager does. */
    protected void installPackage(String packageName, File apk) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        // Registers the package with the shadow package manager only; callers send any install
        // broadcast themselves.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Delivers an SMS to the app's receivers as the system does: an ordered SMS_RECEIVED
     * broadcast carrying a GSM SMS-DELIVER PDU built here (7-bit text, ASCII letters only).
     */
    protected void receiveSms(String from, String text) {
        java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // No service centre address is given, so its length octet is zero.
        pdu.write(0x00);
        // First octet: the SMS-DELIVER message type.
        pdu.write(0x04);
        // The address length counts digits, not octets: 12 for +436601234567.
        pdu.write(digits.length());
        // Type of address: 0x91, the international type, for a number given with a leading plus,
        // otherwise 0x81.
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go in pairs with their nibbles swapped, and an odd count pads the last high
        // nibble with F, so 123 becomes 0x21, 0xF3.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        // Protocol identifier, then data coding scheme 0, the default 7-bit alphabet.
        pdu.write(0x00);
        pdu.write(0x00);
        // A fixed seven-octet service centre timestamp.
        pdu.write(new byte[]{0x62, 0x21, 0x61, 0x21, 0x00, 0x00, 0x00}, 0, 7);
        // The user data length is counted in characters, since each character takes seven bits.
        pdu.write(text.length());
        int bits = 0;
        int bitsValue = 0;
        for (char c : text.toCharArray()) {
            // Packs 7-bit characters back to back, lowest bits first: for lo, 0x6C is followed by
            // 0x6F shifted left by 7, so the first octet written is 0xEC with 6 bits left over.
            bitsValue |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(bitsValue & 0xFF);
                bitsValue >>= 8;
                bits -= 8;
            }
        }
        // Flushes the leftover bits of the last character into a final octet.
        if (bits > 0) {
            pdu.write(bitsValue & 0xFF);
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        // Sent ordered, as the system sends SMS_RECEIVED.
        app.sendOrderedBroadcast(intent, null);
        idle();
    }

    /** Waits for the app to send an SMS and returns "number: text". */
    protected static String sentSms() {
        org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // Waits up to ten seconds, idling the main looper between checks.
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        String sent = sms.getLastSentTextMessageParams().getDestinationAddress() + ": "
                + sms.getLastSentTextMessageParams().getText();
        // Cleared so that the next call waits for a new message rather than returning this one.
        sms.clearLastSentTextMessageParams();
        return sent;
    }

    protected static void assertNoSmsSent() throws InterruptedException {
        // A short pause gives work on other threads time to send before the check.
        Thread.sleep(300);
        idle();
        assertEquals(null, shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    protected static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup drives the activity through creation to a resumed, visible state.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Asserts that the activity opened a screen of the given type, and starts that screen.
     */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent off the queue, so a second call sees the next activity started.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return start(type, next);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; the SDK's work runs on threads of its own.
     */
    protected static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Ten seconds after the start the test fails rather than hanging.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String dialogMessage() {
        // Only the most recent dialog is checked, so tests call ShadowAlertDialog.reset to tell
        // successive dialogs apart.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
