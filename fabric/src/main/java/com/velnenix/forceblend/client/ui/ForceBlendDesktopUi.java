/*
 * Shows the Swing dialogs ForceBlend uses around opening a world and editing settings: the
 * pre-analysis prompt, the apply-or-backup confirmation, the settings editor, progress windows and
 * failure notices. Each modal prompt runs through onEventDispatchThread, which executes it on the
 * AWT event thread and blocks the caller until the user answers. showOptions then maps the clicked
 * button back to its index. The public prompts first check for a headless JVM and turn runtime
 * display failures into the choice that changes nothing: enter unchanged, or an empty Optional.
 * The system look and feel is installed lazily once, and failure notices are queued with
 * invokeLater so the caller does not wait.
 */
package com.velnenix.forceblend.client.ui;

import com.velnenix.forceblend.client.ForceBlendClient;
import com.velnenix.forceblend.config.ForceBlendConfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Swing dialogs for ForceBlend, shown on the AWT event dispatch thread.
 */
public final class ForceBlendDesktopUi {
    private static final String TITLE = "ForceBlend";
    /**
     * NumberFormat is not thread-safe, so formatInteger and formatLong lock on this instance.
     * Grouping follows the default locale; for example, 12345 becomes "12,345" in an English
     * locale.
     */
    private static final NumberFormat INTEGER_FORMAT = NumberFormat.getIntegerInstance(Locale.getDefault());

    /**
     * This field is volatile so the unlocked first check in initializeLookAndFeel sees a write
     * made under the class lock on another thread.
     */
    private static volatile boolean lookAndFeelInitialized;

    private ForceBlendDesktopUi() {
    }

    public static boolean isAvailable() {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * Blocks until the user answers. When headless or when the dialog throws, returns
     * ENTER_UNCHANGED so the world is opened without changes; a dialog closed without a button
     * becomes CANCEL.
     */
    public static WorldOpenDecision chooseWorldAction(
            String worldName,
            WorldAnalysisView analysis,
            boolean preferBackup) {
        if (!isAvailable()) {
            ForceBlendClient.LOGGER.warn(
                    "A desktop UI is unavailable; ForceBlend will leave world '{}' unchanged for this opening",
                    worldName);
            return WorldOpenDecision.ENTER_UNCHANGED;
        }

        try {
            return onEventDispatchThread(() -> showConfirmationMessage(worldName, analysis, preferBackup));
        } catch (RuntimeException exception) {
            ForceBlendClient.LOGGER.error(
                    "ForceBlend could not display its confirmation dialog; world '{}' will be left unchanged",
                    worldName,
                    exception);
            return WorldOpenDecision.ENTER_UNCHANGED;
        }
    }

    /**
     * Follows the same pattern as chooseWorldAction. Without a usable UI, the world is entered
     * unchanged rather than analyzed.
     */
    public static PreAnalysisDecision choosePreAnalysisAction(String worldName) {
        if (!isAvailable()) {
            ForceBlendClient.LOGGER.warn(
                    "A desktop UI is unavailable; ForceBlend will leave world '{}' unchanged for this opening",
                    worldName);
            return PreAnalysisDecision.ENTER_UNCHANGED;
        }

        try {
            return onEventDispatchThread(() -> showPreAnalysisMessage(worldName));
        } catch (RuntimeException exception) {
            ForceBlendClient.LOGGER.error(
                    "ForceBlend could not display its analysis prompt; world '{}' will be left unchanged",
                    worldName,
                    exception);
            return PreAnalysisDecision.ENTER_UNCHANGED;
        }
    }

    public static void showNoChanges(String worldName) {
        ForceBlendProgressWindow.showNotification(
                TITLE,
                "No terrain borders need preparation in " + worldName + ".");
    }

    /**
     * Returns ForceBlendProgressWindow.hidden() instead of throwing or returning null when visible
     * is false, the JVM is headless, or opening fails. The look and feel is installed here because
     * this path does not go through the dialog helpers that otherwise do it.
     */
    public static ForceBlendProgressWindow openProgress(String worldName, boolean visible) {
        if (!visible || !isAvailable()) {
            return ForceBlendProgressWindow.hidden();
        }
        try {
            initializeLookAndFeel();
            return ForceBlendProgressWindow.open(worldName);
        } catch (RuntimeException exception) {
            ForceBlendClient.LOGGER.warn("Could not open the ForceBlend progress window", exception);
            return ForceBlendProgressWindow.hidden();
        }
    }

    /**
     * An empty result means there is nothing to save: headless, a display failure, Cancel or a
     * closed dialog, or a combo box with no selection.
     */
    public static Optional<ForceBlendConfig> editConfiguration(ForceBlendConfig config) {
        if (!isAvailable()) {
            ForceBlendClient.LOGGER.warn("A desktop UI is unavailable; ForceBlend settings were not changed");
            return Optional.empty();
        }

        try {
            return onEventDispatchThread(() -> showConfigurationDialog(config));
        } catch (RuntimeException exception) {
            ForceBlendClient.LOGGER.error("Could not display the ForceBlend settings dialog", exception);
            return Optional.empty();
        }
    }

    public static void showFailure(String worldName, Throwable failure) {
        // Falls back to the exception's simple class name when there is no message; for example, a
        // message-less NullPointerException shows "NullPointerException". The failure is logged
        // before the headless check so it is recorded even without a UI.
        String detail = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        ForceBlendClient.LOGGER.error("ForceBlend stopped before opening world '{}'", worldName, failure);
        if (!isAvailable()) {
            return;
        }
        // invokeLater returns at once, so the calling thread continues while the message waits on
        // the event thread.
        SwingUtilities.invokeLater(() -> showMessage(
                "ForceBlend could not safely prepare this world."
                        + "\n\n" + detail
                        + "\n\nNo further processing will continue and the world will not be opened."
                        + " If the failure happened during application, an earlier region may already have completed."
                        + " Check the log and restore your backup if needed.",
                JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Does not log, unlike showFailure; its caller in ForceBlendConfigController logs the save
     * error before calling it.
     */
    public static void showSettingsFailure(Throwable failure) {
        String detail = failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
        if (!isAvailable()) {
            return;
        }
        SwingUtilities.invokeLater(() -> showMessage(
                "ForceBlend could not save its settings."
                        + "\n\n" + detail
                        + "\n\nNo world files were changed. Check the log for details.",
                JOptionPane.ERROR_MESSAGE));
    }

    /**
     * Clamps negatives to 0 and rounds minutes to the nearest whole. For example, 900 ms gives 0
     * seconds and "less than a second", 45 s gives "about 45 seconds", 89 s gives 1.48 and "about
     * 1 minute", and 90 s gives 1.5 and "about 2 minutes".
     */
    public static String formatDuration(Duration duration) {
        long seconds = Math.max(0, duration.toSeconds());
        if (seconds < 1) {
            return "less than a second";
        }
        if (seconds < 60) {
            return "about " + seconds + (seconds == 1 ? " second" : " seconds");
        }
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        return "about " + minutes + (minutes == 1 ? " minute" : " minutes");
    }

    private static WorldOpenDecision showConfirmationMessage(
            String worldName,
            WorldAnalysisView analysis,
            boolean preferBackup) {
        initializeLookAndFeel();
        Object[] options = {
                "Apply and enter",
                "Back up, apply and enter",
                "Enter unchanged",
                "Cancel"
        };
        // The index selects the default button, so with backups preferred, "Back up, apply and
        // enter" is the one Enter activates.
        int preferredOption = preferBackup ? 1 : 0;
        int result = showOptions(confirmationPanel(worldName, analysis, preferBackup),
                JOptionPane.QUESTION_MESSAGE, options, preferredOption);
        // Closing the dialog yields CLOSED_OPTION (-1), which falls into the default branch and
        // becomes CANCEL.
        return switch (result) {
            case 0 -> WorldOpenDecision.APPLY;
            case 1 -> WorldOpenDecision.APPLY_WITH_BACKUP;
            case 2 -> WorldOpenDecision.ENTER_UNCHANGED;
            default -> WorldOpenDecision.CANCEL;
        };
    }

    private static PreAnalysisDecision showPreAnalysisMessage(String worldName) {
        initializeLookAndFeel();
        Object[] options = {
                "Analyze with ForceBlend",
                "Enter unchanged",
                "Cancel"
        };

        JPanel message = new JPanel();
        message.setLayout(new BoxLayout(message, BoxLayout.Y_AXIS));
        message.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        JLabel heading = new JLabel("Automatic ForceBlend analysis is disabled.");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        message.add(heading);
        message.add(Box.createVerticalStrut(8));
        message.add(line("World", worldName));

        JLabel detail = new JLabel("No world file has been changed. Analyze it for this opening?");
        detail.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        message.add(detail);

        int result = showOptions(message, JOptionPane.QUESTION_MESSAGE, options, 0);
        // As in the confirmation dialog, a closed dialog (-1) becomes CANCEL.
        return switch (result) {
            case 0 -> PreAnalysisDecision.ANALYZE;
            case 1 -> PreAnalysisDecision.ENTER_UNCHANGED;
            default -> PreAnalysisDecision.CANCEL;
        };
    }

    private static Component confirmationPanel(
            String worldName,
            WorldAnalysisView analysis,
            boolean automaticBackupEnabled) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        JLabel heading = new JLabel("This world has terrain borders ForceBlend can prepare.");
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        heading.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(heading);
        panel.add(Box.createVerticalStrut(10));

        panel.add(line("World", worldName));
        panel.add(line("Chunks to prepare", formatInteger(analysis.selectedChunks())));
        panel.add(line("Affected regions", formatInteger(analysis.affectedRegions())));
        panel.add(line("Chunks scanned", formatInteger(analysis.scannedChunks())));
        panel.add(line("Estimated time", formatDuration(analysis.estimatedDuration())));
        // This row appears only when the run limit left some chunks out of this opening.
        if (analysis.deferredChunks() > 0) {
            panel.add(line("Deferred by this run's limit", formatInteger(analysis.deferredChunks())));
        }
        // The caller passes preferBackup here, so the notice and the preferred button always
        // agree.
        if (automaticBackupEnabled) {
            panel.add(Box.createVerticalStrut(8));
            JLabel backupNotice =
                    new JLabel("Automatic backups are enabled; either Apply option will create a backup.");
            backupNotice.setFont(backupNotice.getFont().deriveFont(Font.ITALIC));
            backupNotice.setAlignmentX(JComponent.LEFT_ALIGNMENT);
            panel.add(backupNotice);
        }
        panel.add(Box.createVerticalStrut(10));

        JLabel prompt = new JLabel("How would you like to continue?");
        prompt.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(prompt);
        return panel;
    }

    private static Optional<ForceBlendConfig> showConfigurationDialog(ForceBlendConfig config) {
        initializeLookAndFeel();
        JCheckBox automaticProcessing = new JCheckBox(
                "Analyze automatically after selecting a world",
                config.automaticProcessingEnabled());
        JCheckBox automaticBackup = new JCheckBox(
                "Always create a backup before applying changes",
                config.automaticBackupEnabled());
        JCheckBox detailedLogging = new JCheckBox(
                "Write detailed region and chunk diagnostics to the log",
                config.detailedLoggingEnabled());
        JComboBox<ChunkLimitChoice> chunkLimit = new JComboBox<>(chunkLimitChoices(config));
        selectChunkLimit(chunkLimit, config.maximumChunksPerRun());
        JComboBox<ThreadChoice> processingThreads = new JComboBox<>(threadChoices(config));
        selectThreadCount(processingThreads, config.processingThreads());

        JPanel fields = new JPanel();
        fields.setLayout(new BoxLayout(fields, BoxLayout.Y_AXIS));
        fields.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));

        fields.add(automaticProcessing);
        fields.add(automaticBackup);
        fields.add(detailedLogging);
        fields.add(Box.createVerticalStrut(10));
        fields.add(labeledField("Maximum chunks per opening", chunkLimit));
        fields.add(Box.createVerticalStrut(6));
        fields.add(labeledField("Processing threads", processingThreads));

        Object[] options = {"Save", "Cancel"};
        int result = showOptions(fields, JOptionPane.PLAIN_MESSAGE, options, 0);
        if (result != 0) {
            return Optional.empty();
        }

        ChunkLimitChoice selectedLimit = (ChunkLimitChoice) chunkLimit.getSelectedItem();
        ThreadChoice selectedThreads = (ThreadChoice) processingThreads.getSelectedItem();
        // A null selection is treated like Cancel rather than saving a partial config.
        if (selectedLimit == null || selectedThreads == null) {
            return Optional.empty();
        }
        // The arguments must follow ForceBlendConfig's constructor order: processing, backup,
        // logging, chunk limit, threads.
        return Optional.of(new ForceBlendConfig(
                automaticProcessing.isSelected(),
                automaticBackup.isSelected(),
                detailedLogging.isSelected(),
                selectedLimit.value(),
                selectedThreads.value()));
    }

    private static JPanel labeledField(String labelText, Component field) {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        panel.add(new JLabel(labelText + ":"), BorderLayout.WEST);
        panel.add(field, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Offers unlimited, 100, 500, 1,000 and 5,000. A configured limit outside that set, such as
     * 250, is appended as "250 (current)" so it can be selected and survives a save without being
     * changed.
     */
    private static ChunkLimitChoice[] chunkLimitChoices(ForceBlendConfig config) {
        List<ChunkLimitChoice> choices = new ArrayList<>();
        choices.add(new ChunkLimitChoice(ForceBlendConfig.UNLIMITED_CHUNKS, "No limit (default)"));
        for (long value : new long[] {100, 500, 1_000, 5_000}) {
            choices.add(new ChunkLimitChoice(value, formatLong(value)));
        }
        if (config.hasChunkLimit()
                && choices.stream().noneMatch(choice -> choice.value() == config.maximumChunksPerRun())) {
            choices.add(new ChunkLimitChoice(
                    config.maximumChunksPerRun(),
                    formatLong(config.maximumChunksPerRun()) + " (current)"));
        }
        return choices.toArray(ChunkLimitChoice[]::new);
    }

    private static ThreadChoice[] threadChoices(ForceBlendConfig config) {
        // Offers 1 up to the lesser of the CPU count and MAX_CONFIGURED_THREADS. For example, on 8
        // cores with a higher cap, that is 1 to 8, and a configured 12 is appended as "12
        // (current)".
        int available = Math.min(Runtime.getRuntime().availableProcessors(), ForceBlendConfig.MAX_CONFIGURED_THREADS);
        List<ThreadChoice> choices = new ArrayList<>();
        choices.add(new ThreadChoice(ForceBlendConfig.ALL_AVAILABLE_THREADS, "All available (default)"));
        for (int value = 1; value <= available; value++) {
            choices.add(new ThreadChoice(value, Integer.toString(value)));
        }
        if (!config.usesAllAvailableThreads()
                && choices.stream().noneMatch(choice -> choice.value() == config.processingThreads())) {
            choices.add(new ThreadChoice(
                    config.processingThreads(),
                    config.processingThreads() + " (current)"));
        }
        return choices.toArray(ThreadChoice[]::new);
    }

    /**
     * Selects the first item whose value matches. If nothing matches, the combo box keeps the
     * first item it selected when built.
     */
    private static void selectChunkLimit(JComboBox<ChunkLimitChoice> choices, long value) {
        for (int index = 0; index < choices.getItemCount(); index++) {
            if (choices.getItemAt(index).value() == value) {
                choices.setSelectedIndex(index);
                return;
            }
        }
    }

    private static void selectThreadCount(JComboBox<ThreadChoice> choices, int value) {
        for (int index = 0; index < choices.getItemCount(); index++) {
            if (choices.getItemAt(index).value() == value) {
                choices.setSelectedIndex(index);
                return;
            }
        }
    }

    /**
     * preferredOption must be a valid index into options. The result is the index of the clicked
     * option, or CLOSED_OPTION when the dialog is closed, because getValue then matches none of
     * the options.
     */
    private static int showOptions(Component message, int messageType, Object[] options, int preferredOption) {
        JOptionPane pane = new JOptionPane(
                message,
                messageType,
                JOptionPane.DEFAULT_OPTION,
                null,
                options,
                options[preferredOption]);
        JDialog dialog = pane.createDialog(null, TITLE);
        // Keep the dialog above other windows and block until a choice is made.
        dialog.setAlwaysOnTop(true);
        dialog.setModal(true);
        try {
            dialog.setVisible(true);
        } finally {
            // dispose runs in finally so the dialog's native resources are released even if
            // showing it throws.
            dialog.dispose();
        }
        Object selectedValue = pane.getValue();
        for (int index = 0; index < options.length; index++) {
            if (Objects.equals(options[index], selectedValue)) {
                return index;
            }
        }
        return JOptionPane.CLOSED_OPTION;
    }

    private static void showMessage(Object message, int messageType) {
        Object[] options = {"OK"};
        // The text is wrapped in HTML so each \n becomes a line break. It is escaped first so a
        // '<' in exception text is shown as text instead of being parsed as markup.
        JLabel label = new JLabel("<html>" + escapeHtml(message.toString()).replace("\n", "<br>") + "</html>");
        showOptions(label, messageType, options, 0);
    }

    private static String escapeHtml(String value) {
        // & is replaced first; otherwise the "&lt;" produced by a later step would be escaped
        // again to "&amp;lt;".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    private static JLabel line(String name, String value) {
        JLabel label = new JLabel(name + ":  " + value);
        label.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        return label;
    }

    private static String formatInteger(int value) {
        synchronized (INTEGER_FORMAT) {
            return INTEGER_FORMAT.format(value);
        }
    }

    private static String formatLong(long value) {
        synchronized (INTEGER_FORMAT) {
            return INTEGER_FORMAT.format(value);
        }
    }

    /**
     * Uses double-checked locking. The flag is set even when installing the system look and feel
     * fails, so the attempt is made only once and Swing's default stays in use.
     */
    private static void initializeLookAndFeel() {
        if (lookAndFeelInitialized) {
            return;
        }
        synchronized (ForceBlendDesktopUi.class) {
            if (lookAndFeelInitialized) {
                return;
            }
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (ReflectiveOperationException
                    | UnsupportedLookAndFeelException exception) {
                ForceBlendClient.LOGGER.debug("Using the default Swing look and feel", exception);
            }
            lookAndFeelInitialized = true;
        }
    }

    private static <T> T onEventDispatchThread(Callable<T> action) {
        // Runs the action directly on the event thread because invokeAndWait throws when called
        // from that thread, and waiting there would deadlock anyway.
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return action.call();
            } catch (Exception exception) {
                throw new IllegalStateException("Desktop UI action failed", exception);
            }
        }

        // The FutureTask captures the action's result or exception, and get hands it back on the
        // waiting thread.
        FutureTask<T> task = new FutureTask<>(action);
        try {
            SwingUtilities.invokeAndWait(task);
            return task.get();
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before throwing so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the desktop UI", exception);
        } catch (InvocationTargetException | ExecutionException exception) {
            throw new IllegalStateException("Desktop UI action failed", exception.getCause());
        }
    }

    /**
     * toString returns the label because JComboBox renders its items as text using toString.
     */
    private record ChunkLimitChoice(long value, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    private record ThreadChoice(int value, String label) {
        @Override
        public String toString() {
            return label;
        }
    }
}
