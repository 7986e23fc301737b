/*
 * Static Rx subjects shared by the casting code: OnPlayMessages carries status text, and the other
 * three are raw subjects for connection signals, which ChromecastPlayer fires with null.
 */
package lib.player.casting;

import rx.subjects.PublishSubject;

public class CastingEvents {
    public static final PublishSubject<String> OnPlayMessages = PublishSubject.create();
    public static final PublishSubject OnConnection = PublishSubject.create();
    public static final PublishSubject OnDisconnect = PublishSubject.create();
    public static final PublishSubject OnConnectionChanged = PublishSubject.create();
}
