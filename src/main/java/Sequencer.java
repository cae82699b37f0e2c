/** The audio thread: its body is GameCanvas.audioLoop(). */
public class Sequencer implements Runnable {
    public void run() {
        // The thread ends when GameCanvas.audioLoop returns.
        GameCanvas.audioLoop();
    }
}
