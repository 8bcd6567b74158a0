/*
 * Adapts a Kotlin two-argument function to a dialog click listener, passing the dialog and the
 * clicked index, boxed as an Integer, on each click.
 */
package app.order2;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function2;

final class DialogClickAdapter implements DialogInterface.OnClickListener {
   private Function2 function;

   DialogClickAdapter(Function2 function) {
      this.function = function;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.function.invoke(dialog, Integer.valueOf(which));
   }
}
