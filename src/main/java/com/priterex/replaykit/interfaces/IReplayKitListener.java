package com.priterex.replaykit.interfaces;

/**
 * Receiver of the events that ReplayKitHandler passes on; UnityReplayKitListener sends them to
 * Unity. The events are the recorder's own.
 */
public interface IReplayKitListener extends IRecordingListener {
}
