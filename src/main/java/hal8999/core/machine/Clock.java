package hal8999.core.machine;

import hal8999.core.host.io.AudioSink;

/**
 * Machine time for the run loop. Steps report their cycles (T-states x 64) through tickMuted, or
 * tickAudible when the samples go to the sound line; the attached host is ticked once per sound
 * sample. A slice (1/600 s) ends with execute or pulse; the tenth slice ends the frame, and
 * finish paces the frame to real time unless fast mode is on.
 */
public final class Clock {
  private static final long FRAME_NANOS = 1000000000L / 60;
  private final MachineBase machine;
  private Host host;
  private AudioSink sink;
  private int samplesPerSlice;
  private int cycles, sliceCycles, cyclesPerSample, slice;
  private volatile boolean fast;
  private boolean quiet;
  private long deadline;
  Clock(MachineBase machine) {
    this.machine = machine;
  }
  public final void attach(Host host) {
    this.host = host;
    this.sink = host.sink;
    this.samplesPerSlice = host.sampleRate / 600;
  }
  public final boolean isEnabled() {
    return fast;
  }
  /** Fast mode as the user set it; read once per frame. */
  public final boolean checkFast() {
    return fast;
  }
  final void setFastMode(boolean on) {
    fast = on;
  }
  /** True drops the samples of this frame instead of queueing them behind a fast run. */
  public final void setFast(boolean adjust) {
    quiet = adjust;
  }
  public final int tickMuted(int elapsed) {
    tick(elapsed, false);
    return elapsed;
  }
  public final int tickAudible(int elapsed) {
    tick(elapsed, quiet == false);
    return elapsed;
  }
  private void tick(int elapsed, boolean sound) {
    sliceCycles += elapsed;
    if (cyclesPerSample == 0)
      return;
    cycles += elapsed;
    while (cycles >= cyclesPerSample) {
      cycles -= cyclesPerSample;
      int level = host.tick();
      if (sound == true && sink != null)
        sink.write(level);
    }
  }
  /** A slice of a fast frame. */
  public final void execute() {
    endSlice();
  }
  /** A slice of a paced frame. */
  public final void pulse(boolean adjust) {
    endSlice();
  }
  private void endSlice() {
    // the samples of the next slice spread over the cycles this one took
    if (samplesPerSlice > 0)
      cyclesPerSample = Math.max(1, sliceCycles / samplesPerSlice);
    sliceCycles = 0;
    if (++slice >= 10) {
      slice = 0;
      machine.inFrame = false;
    }
  }
  /** Ends the frame: waits for real time to catch up unless fast mode is on. */
  public final void finish() throws InterruptedException {
    if (sink != null)
      sink.flush();
    long now = System.nanoTime();
    if (fast == true || now - deadline > 8 * FRAME_NANOS) {
      deadline = now;
      return;
    }
    deadline += FRAME_NANOS;
    long wait = deadline - now;
    if (wait > 0)
      Thread.sleep(wait / 1000000L, (int)(wait % 1000000L));
  }
  public final void reset() {
    cycles = 0;
    sliceCycles = 0;
    slice = 0;
    deadline = System.nanoTime();
    if (host != null)
      host.reset();
  }
  public final void exit() {
    if (sink != null)
      sink.flush();
  }
}
