/*
 * Lets one Microphone hold the capture device at a time. Activating while another is active closes
 * it and queues the newcomer, which opens only when the old worker thread reports through
 * resourcesFreed. A Swing timer restarts a stalled active microphone the same way. All state
 * changes are synchronized on the manager.
 */
package com.fenvetro.media.voice.dev;

import com.fenvetro.logging.Logging;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class MicrophonesManager {

    private static final Logging log = Logging.getLogging(MicrophonesManager.class);

    public static final MicrophonesManager INSTANCE = new MicrophonesManager();

    private Microphone activeMicrophone;
    private Microphone pendingMicrophone;

    private final Timer microphoneWatchDog = new Timer(500, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            synchronized (MicrophonesManager.this) {
                // A stalled microphone is closed and queued to reopen itself once its thread
                // exits, unless another microphone is already waiting.
                if (activeMicrophone != null && activeMicrophone.isTimedOut()) {
                    log.error("Microphone thread timed out");
                    activeMicrophone.close(); // this will make active microphone free the resources
                    if (pendingMicrophone == null) {
                        pendingMicrophone = activeMicrophone;
                    }
                }
            }
        }
    });


    private MicrophonesManager() {
    }

    public synchronized void activateMicrophone(Microphone mic) {
        if (activeMicrophone == null) {
            activeMicrophone = mic;
            activeMicrophone.open();
            microphoneWatchDog.start();
        } else {
            activeMicrophone.close(); // this will make active microphone free the resources
            // The latest request replaces any earlier pending one. Passing the active microphone
            // again closes it and reopens it.
            pendingMicrophone = mic;
        }
    }

    public synchronized void deactivateMicrophone(Microphone mic) {
        if (mic == activeMicrophone) {
            // activeMicrophone stays set until the worker reports back, so a later activation
            // still waits its turn.
            activeMicrophone.close();
            microphoneWatchDog.stop();
        }
        // The watchdog may have queued the active microphone to reopen.
        if (mic == pendingMicrophone) {
            pendingMicrophone = null;
        }
    }

    /**
     * This method is called by microphones to notify this manager that they've freed the microphone resource
     */
    synchronized void resourcesFreed(Microphone mic) {
        if (mic != activeMicrophone) {
            log.error("Logic error: got resources freed message from microphone which wasn't active");
            return;
        }
        activeMicrophone = null;
        if (pendingMicrophone != null) {
            activeMicrophone = pendingMicrophone;
            pendingMicrophone = null;
            activeMicrophone.open();
            microphoneWatchDog.start();
        }
    }
}
