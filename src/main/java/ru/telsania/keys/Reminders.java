/*
 * Schedules one daily notification through AlarmManager at the hour and minute saved in the
 * "reminders" preferences. onReceive shows it unless the saved last day equals today. Each
 * delivery re-arms the next alarm, and schedule cancels the pending one first, so at most one is
 * outstanding. The streak is shown only when the last day was yesterday.
 */
package ru.telsania.keys;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Daily practice reminder. One notification a day at the chosen time,
 * skipped if the day is already done; the title carries the streak when
 * there is one to lose.
 *
 * Everything reschedules from the saved settings.
 */
public final class Reminders extends BroadcastReceiver {

    private static final String ACTION = "ru.telsania.keys.REMIND";
    static final String CHANNEL = "practice";
    static final String PREFS = "reminders";

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Local calendar date as yyyy-MM-dd. Locale.US keeps the digits ASCII, so stored days compare
     * as plain strings.
     */
    static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd",
                Locale.US).format(new Date(ms));
    }

    /**
     * Request code 1 and a fixed action give the same PendingIntent each time, so cancel and
     * setWindow replace the earlier alarm.
     */
    private static PendingIntent pending(Context ctx) {
        return PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, Reminders.class).setAction(ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** (Re)arm the next reminder from the saved settings, or nothing if off. */
    static void schedule(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        PendingIntent pi = pending(ctx);
        am.cancel(pi);
        SharedPreferences p = prefs(ctx);
        // The cancel comes before this check, so turning reminders off also clears the pending
        // alarm.
        if (!p.getBoolean("on", false)) return;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, p.getInt("hour", 18));
        c.set(Calendar.MINUTE, p.getInt("minute", 0));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: with an 18:00 target and the time now 17:59:45, 18:00 is within 30 s, so the
        // alarm moves to tomorrow. This also stops onReceive, which runs around the target time,
        // from re-arming the same slot.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 30_000) c.add(Calendar.DAY_OF_YEAR, 1);
        // Inexact delivery within 15 minutes after the target; RTC_WAKEUP wakes the device.
        am.setWindow(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), 15 * 60_000L, pi);
    }

    static void channel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created only once; an existing channel is left unchanged.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Напоминания о занятиях", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Одно уведомление в день в выбранное время, если ты ещё не занимался");
        nm.createNotificationChannel(ch);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // Only this receiver's own action is handled.
        if (!ACTION.equals(intent.getAction())) return;
        SharedPreferences p = prefs(ctx);
        if (!p.getBoolean("on", false)) return;
        long now = System.currentTimeMillis();
        String today = day(now);
        String yesterday = day(now - 86_400_000L);
        String last = p.getString("last", "");
        if (!today.equals(last)) {
            // If last is yesterday the saved streak is shown. An older or empty last passes 0,
            // giving the plain title.
            show(ctx, yesterday.equals(last) ? p.getInt("streak", 0) : 0);
        }
        schedule(ctx); // arm the next one (setWindow is one-shot)
    }

    private static void show(Context ctx, int streak) {
        channel(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Nothing is posted when notifications are disabled for the app.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        PendingIntent open = PendingIntent.getActivity(ctx, 2,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Title carries the streak if there is one; the text rotates daily.
        String title = streak > 0 ? "Серия " + streak + " " + days(streak) + " — не прерывай!"
                : "Пора к пианино";
        String[] variants = {
                "Десять минут за клавишами — и день засчитан.",
                "Сыграй любимую пьесу или пройди один урок.",
                "Сегодня в «Нотопаде» новое испытание дня.",
                "Повтори трудное место — пять минут хватит."};
        // The index is whole days since the epoch modulo 4, so the text changes at UTC midnight,
        // not local midnight.
        String text = variants[(int) ((System.currentTimeMillis() / 86_400_000L) % 4)];
        Notification n = new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(ctx.getResources().getIdentifier("ic_note", "drawable", ctx.getPackageName()))
                .setContentTitle(title).setContentText(text)
                .setContentIntent(open).setAutoCancel(true)
                .setColor(0xFFFF9A3C).build();
        // The fixed id 7 makes a new reminder replace the previous one if it is still shown.
        nm.notify(7, n);
    }

    /**
     * Chooses the Russian plural form: 1, 21, 31 take the first; 2–4 and 22–24 the second; 5–20
     * and 25–30 the third. For example, 12 has n%10 = 2, but n%100 = 12 is excluded, so it gets
     * the third form.
     */
    private static String days(int n) {
        if (n % 10 == 1 && n % 100 != 11) return "день";
        if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14)) return "дня";
        return "дней";
    }
}
