// Stand-in for Compose desktop's ReceiveContentDragAndDropNode (ReceiveContentDragAndDropNode.skiko.kt in
// foundation-desktop), which throws kotlin.NotImplementedError (drag and drop is a TODO there) and so fails
// every Modifier.contentReceiver. This one gives a plain drag-and-drop target node that takes no drops. The
// class has the jar's name and is found first (target/classes comes before the jars on the class path); it is
// Java because ReceiveContentConfiguration is internal to Compose foundation.
package androidx.compose.foundation.content.internal;

import androidx.compose.ui.draganddrop.DragAndDropEvent;
import androidx.compose.ui.draganddrop.DragAndDropNodeKt;
import androidx.compose.ui.draganddrop.DragAndDropTargetModifierNode;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReceiveContentDragAndDropNode_skikoKt {
    private ReceiveContentDragAndDropNode_skikoKt() {
    }

    public static DragAndDropTargetModifierNode ReceiveContentDragAndDropNode(
        ReceiveContentConfiguration receiveContentConfiguration,
        Function1<? super DragAndDropEvent, Unit> dragAndDropRequestPermission
    ) {
        // Both arguments are ignored; no drop ever reaches the content receiver.
        return DragAndDropNodeKt.DragAndDropTargetModifierNode(event -> false, event -> false);
    }
}
