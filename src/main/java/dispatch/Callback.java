/*
 * Listener for peer-state updates with a peer set, for command-message events and for integer
 * codes.
 */
package dispatch;

import java.util.Set;
import message.CommandMessage;
import peer.PeerState;

public interface Callback {

  void onUpdate(PeerState peerState, Set peers);

  void onEvent(CommandMessage expectMetadata);

  void onCode(int mState);
}
