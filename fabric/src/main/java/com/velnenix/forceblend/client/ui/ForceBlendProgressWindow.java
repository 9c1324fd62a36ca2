/*
 * Displays a modeless, always-on-top Swing dialog that reports terrain preparation or backup
 * progress, and a short desktop tray notification on completion. Worker threads call update or
 * updateBackup. Both share one throttle slot and post the label and bar changes to the event
 * thread, which rechecks visibility before touching any component. The closed flag is shared
 * between those threads: once close sets it, later updates and updates already queued do nothing.
 * The hidden singleton starts closed with no components, so callers can make the same calls
 * without checking. A visible window is created through open, which builds it on the event thread.
 */
package com.velnenix.forceblend.client.ui;

import com.velnenix.forceblend.client.ForceBlendClient;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/// Progress window shown during ForceBlend terrain preparation or a world backup, or a silent no-op when no window is needed.
public final class ForceBlendProgressWindow implements AutoCloseable {
    /**
     * 100 ms in nanoseconds, so at most about ten updates per second are handed to the event
     * thread.
     */
    private static final long UPDATE_INTERVAL_NANOS = 100_000_000L;
    /**
     * NumberFormat instances are not thread-safe, so each use of these shared formatters is
     * wrapped in a synchronized block on the formatter itself.
     */
    private static final NumberFormat INTEGER_FORMAT =
            NumberFormat.getIntegerInstance(Locale.getDefault());
    private static final NumberFormat SPEED_FORMAT =
            NumberFormat.getNumberInstance(Locale.getDefault());
    /**
     * Shared by every hidden() caller; its closed flag is already true, so close and
     * compare-and-set can never change it.
     */
    private static final ForceBlendProgressWindow HIDDEN = new ForceBlendProgressWindow();

    private final JDialog dialog;
    private final JLabel phaseLabel;
    private final JLabel chunksLabel;
    private final JLabel etaLabel;
    private final JLabel regionLabel;
    private final JLabel speedLabel;
    private final JProgressBar progressBar;
    /**
     * Set to true either in the hidden constructor or by the first close call; it is read from
     * worker threads and from the event thread.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Earliest nanoTime at which the next throttled update may be posted. It is shared by update
     * and updateBackup, so frequent calls to one can suppress the other.
     */
    private final AtomicLong nextUpdateNanos = new AtomicLong();

    /// Creates the no-op instance used when the progress report is not visible.
    private ForceBlendProgressWindow() {
        this.dialog = null;
        this.phaseLabel = null;
        this.chunksLabel = null;
        this.etaLabel = null;
        this.regionLabel = null;
        this.speedLabel = null;
        this.progressBar = null;
        // Starting closed makes isVisible false, so every update path and close skip the null
        // components.
        this.closed.set(true);
    }

    /// Creates and shows the visible dialog for the given world.
    private ForceBlendProgressWindow(String worldName) {
        // A null owner makes the dialog an unowned top-level window, and MODELESS leaves other
        // windows usable while it is shown.
        this.dialog = new JDialog(
                (Window) null,
                "ForceBlend — " + worldName,
                Dialog.ModalityType.MODELESS
        );
        this.dialog.setAlwaysOnTop(true);
        // The window's close button does nothing; only close() disposes the dialog.
        this.dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        this.phaseLabel = new JLabel("Preparing terrain...");
        this.phaseLabel.setFont(this.phaseLabel.getFont().deriveFont(Font.BOLD, 15f));
        this.chunksLabel = new JLabel("Waiting for processing data");
        this.etaLabel = new JLabel("ETA: calculating...");
        this.regionLabel = new JLabel("Region: waiting...");
        this.speedLabel = new JLabel("Speed: calculating...");
        // The bar runs from 0 to 1000, so fractions show in tenths of a percent. It stays
        // indeterminate until a snapshot with known totals arrives.
        this.progressBar = new JProgressBar(0, 1_000);
        this.progressBar.setStringPainted(true);
        this.progressBar.setIndeterminate(true);

        JPanel details = new JPanel();
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        details.add(this.chunksLabel);
        details.add(this.etaLabel);
        details.add(this.regionLabel);
        details.add(this.speedLabel);

        JPanel content = new JPanel(new BorderLayout(0, 12));
        content.setBorder(BorderFactory.createEmptyBorder(18, 20, 18, 20));
        content.add(this.phaseLabel, BorderLayout.NORTH);
        content.add(this.progressBar, BorderLayout.CENTER);
        content.add(details, BorderLayout.SOUTH);

        this.dialog.setContentPane(content);
        this.dialog.setMinimumSize(new Dimension(460, 190));
        // pack sizes the dialog to at least 460 by 190 before setLocationRelativeTo(null) centers
        // it, so the centering uses the final size.
        this.dialog.pack();
        this.dialog.setLocationRelativeTo(null);
        this.dialog.setVisible(true);
    }

    /// Returns the otherwise empty window used when the progress report can stay hidden.
    public static ForceBlendProgressWindow hidden() {
        return HIDDEN;
    }

    /// Creates and synchronously displays the progress window on the Swing event thread.
    static ForceBlendProgressWindow open(String worldName) {
        // invokeAndWait cannot be called from the event thread itself, so there the dialog is
        // built directly.
        if (SwingUtilities.isEventDispatchThread()) {
            return new ForceBlendProgressWindow(worldName);
        }

        // The FutureTask captures the constructed window, or any exception the constructor throws,
        // so the result can be read back after invokeAndWait returns.
        FutureTask<ForceBlendProgressWindow> task = new FutureTask<>(
                () -> new ForceBlendProgressWindow(worldName)
        );
        try {
            // Blocks the calling thread until the dialog has been built and shown.
            SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                    "Interrupted while opening the progress window",
                    exception
            );
        } catch (InvocationTargetException | ExecutionException exception) {
            // A constructor failure surfaces as an ExecutionException from task.get. Its cause is
            // unwrapped so the original Swing exception is chained.
            throw new IllegalStateException(
                    "Could not open the progress window",
                    exception.getCause()
            );
        }
    }

    /// Returns true while the progress window exists and has not been closed.
    public boolean isVisible() {
        return this.dialog != null && !this.closed.get();
    }

    /// Updates the displayed progress, throttled to one user-interface update per interval.
    public void update(ProcessingProgressView progress) {
        if (!isVisible()) {
            return;
        }

        long now = System.nanoTime();
        long next = this.nextUpdateNanos.get();
        // The update proceeds only when the interval has passed and this thread's compare-and-set
        // claims the next slot. A concurrent caller that loses the race drops its snapshot instead
        // of queueing a second one.
        if (now < next || !this.nextUpdateNanos.compareAndSet(next, now + UPDATE_INTERVAL_NANOS)) {
            return;
        }

        // The component changes run later on the event thread, and apply rechecks visibility there
        // because close may run in between.
        SwingUtilities.invokeLater(() -> apply(progress));
    }

    /// Updates the displayed progress of a running world backup, throttled like {@link #update}.
    public void updateBackup(
            long totalFiles,
            long totalBytes,
            long completedFiles,
            long completedBytes,
            String currentEntry
    ) {
        if (!isVisible()) {
            return;
        }

        long now = System.nanoTime();
        long next = this.nextUpdateNanos.get();
        if (now < next || !this.nextUpdateNanos.compareAndSet(next, now + UPDATE_INTERVAL_NANOS)) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            if (!isVisible()) {
                return;
            }

            // Bytes are the preferred measure. With totalBytes 0 and 3 of 10 files done, the
            // fraction is 0.3. With both totals zero it is 0.
            double fraction = totalBytes > 0L
                    ? (double) completedBytes / totalBytes
                    : totalFiles > 0L ? (double) completedFiles / totalFiles : 0.0;
            this.progressBar.setIndeterminate(totalBytes == 0L && totalFiles == 0L);
            // For a fraction of 0.4567, the bar value is 457 of 1000 and the text reads 46%.
            this.progressBar.setValue((int) Math.round(fraction * this.progressBar.getMaximum()));
            this.progressBar.setString((int) Math.round(fraction * 100.0) + "%");
            this.phaseLabel.setText("Creating a world backup...");
            this.chunksLabel.setText(formatLong(completedFiles) + " / "
                    + formatLong(totalFiles) + " files backed up");
            this.etaLabel.setText(formatBytes(completedBytes) + " / " + formatBytes(totalBytes));
            this.regionLabel.setText("File: " + currentEntry);
            this.speedLabel.setText("The world will only be changed after this backup finishes.");
        });
    }

    /// Shows complete progress briefly before closing, and emits a desktop notification.
    public void complete(String summary) {
        // The visible path shows full progress, then a one-shot 650 ms timer calls close. The
        // notification below is sent even for the hidden instance.
        if (isVisible()) {
            SwingUtilities.invokeLater(() -> {
                this.phaseLabel.setText("Terrain preparation complete");
                this.chunksLabel.setText(summary);
                this.etaLabel.setText("Entering world...");
                this.progressBar.setIndeterminate(false);
                this.progressBar.setValue(this.progressBar.getMaximum());
                this.progressBar.setString("100%");

                Timer closeTimer = new Timer(650, event -> close());
                closeTimer.setRepeats(false);
                closeTimer.start();
            });
        }

        showNotification("ForceBlend", summary);
    }

    /// Closes the dialog and releases its Swing resources once.
    @Override
    public void close() {
        // The compare-and-set queues dispose at most once, however often close is called. It also
        // makes any updates already queued skip their work.
        if (this.dialog != null && this.closed.compareAndSet(false, true)) {
            // Dispose is posted to the event thread, so it runs after updates that are already
            // queued there.
            SwingUtilities.invokeLater(this.dialog::dispose);
        }
    }

    /// Applies a progress snapshot to the user-interface components.
    private void apply(ProcessingProgressView progress) {
        if (!isVisible()) {
            return;
        }

        double fraction = progress.fraction();
        int percentage = (int) Math.round(fraction * 100.0);
        // The bar is indeterminate only when neither a chunk total nor a region total is known.
        this.progressBar.setIndeterminate(progress.totalChunks() <= 0
                && progress.totalRegions() <= 0);
        this.progressBar.setValue((int) Math.round(fraction * this.progressBar.getMaximum()));
        this.progressBar.setString(percentage + "%");

        this.phaseLabel.setText(progress.phase());
        // Chunk counts take priority; region counts are shown only when no chunk total is known,
        // the same choice that fraction makes.
        if (progress.totalChunks() > 0) {
            this.chunksLabel.setText(formatInteger(progress.completedChunks())
                    + " / " + formatInteger(progress.totalChunks()) + " chunks");
        } else {
            this.chunksLabel.setText(formatInteger(progress.completedRegions())
                    + " / " + formatInteger(progress.totalRegions()) + " regions");
        }

        // Until some chunk or region has completed, the ETA and speed labels keep their
        // placeholder text.
        this.etaLabel.setText(progress.completedChunks() == 0 && progress.completedRegions() == 0
                ? "ETA: calculating..."
                : "ETA: " + ForceBlendDesktopUi.formatDuration(progress.estimatedRemaining()));
        this.regionLabel.setText("Region: " + progress.currentRegion());
        this.speedLabel.setText(progress.completedChunks() == 0 && progress.completedRegions() == 0
                ? "Speed: calculating..."
                : "Speed: " + formatSpeed(progress.chunksPerSecond()) + " chunks/s");
    }

    /// Briefly displays a system notification when the platform exposes a notification area.
    public static void showNotification(String title, String message) {
        // Without a supported tray, the notification is skipped silently.
        if (!SystemTray.isSupported()) {
            return;
        }

        SwingUtilities.invokeLater(() -> {
            try {
                SystemTray tray = SystemTray.getSystemTray();
                // Each notification adds its own tray icon, and a one-shot timer removes it after
                // five seconds.
                TrayIcon icon = new TrayIcon(notificationImage(), "ForceBlend");
                icon.setImageAutoSize(true);
                tray.add(icon);
                icon.displayMessage(title, message, TrayIcon.MessageType.INFO);

                Timer removeTimer = new Timer(5_000, event -> tray.remove(icon));
                removeTimer.setRepeats(false);
                removeTimer.start();
            } catch (AWTException | RuntimeException exception) {
                // tray.add throws AWTException when the tray is unavailable. Such failures, and
                // runtime ones, go only to the debug log.
                ForceBlendClient.LOGGER.debug("Desktop completion notification is unavailable", exception);
            }
        });
    }

    /// Creates a compact raster icon for the temporary notification.
    private static BufferedImage notificationImage() {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setColor(new Color(36, 125, 70));
            graphics.fillRoundRect(0, 0, 32, 32, 8, 8);
            graphics.setColor(Color.WHITE);
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
            graphics.drawString("F", 10, 23);
        } finally {
            // Releases the graphics context even if drawing throws.
            graphics.dispose();
        }
        return image;
    }

    /// Formats integer counts using the default locale.
    private static String formatInteger(int value) {
        synchronized (INTEGER_FORMAT) {
            return INTEGER_FORMAT.format(value);
        }
    }

    /// Formats long counts using the default locale.
    private static String formatLong(long value) {
        synchronized (INTEGER_FORMAT) {
            return INTEGER_FORMAT.format(value);
        }
    }

    /// Formats byte counters using binary units.
    private static String formatBytes(long bytes) {
        // Each unit step divides by 1024. For example, 1536 bytes gives 1.5 KiB and 3221225472
        // bytes gives 3.00 GiB. The decimal separator follows the default locale.
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kibibytes = bytes / 1024.0;
        if (kibibytes < 1024.0) {
            return String.format(Locale.getDefault(), "%.1f KiB", kibibytes);
        }
        double mebibytes = kibibytes / 1024.0;
        if (mebibytes < 1024.0) {
            return String.format(Locale.getDefault(), "%.1f MiB", mebibytes);
        }
        return String.format(Locale.getDefault(), "%.2f GiB", mebibytes / 1024.0);
    }

    /// Formats chunk throughput with precision appropriate for its magnitude.
    private static String formatSpeed(double value) {
        synchronized (SPEED_FORMAT) {
            // The fraction-digit setting changes the shared formatter, so the lock must cover both
            // calls. For example, 12.34 formats as 12.3 and 250.6 as 251.
            SPEED_FORMAT.setMaximumFractionDigits(value < 100.0 ? 1 : 0);
            return SPEED_FORMAT.format(value);
        }
    }
}
