/*
 * Chooses the DataRequest a screen should query through. For a BaseActivity found on the
 * application's activity stack, it reuses the pair that activity holds when the first slot is set.
 * Otherwise it builds a new HttpDataCapture and OrderRequest, each holding the context through a
 * WeakReference. batchDlgObject then selects one of the pair.
 */
package app.order3;

import android.app.Activity;
import android.content.Context;

import app.valromex.HttpDataCapture;
import app.valromex.OrderRequest;
import app.order.DataResult;
import com.fensatra.t1fy.activity.BaseActivity;
import com.fensatra.t1fy.activity.BaseApplication;

import pricing.DataRequest;

import java.lang.ref.WeakReference;
import java.util.List;

@SuppressWarnings("unchecked")
public class PriceProviderFactory
{
    /** Always the server. */
    public static final int FORCE_NET = 3;
    /** The server, or the offline database in offline mode. */
    public static final int ACTIVITY_NET = 1;

    /**
     * The application's activity stack, fetched from the first BaseActivity seen and kept for
     * every later call.
     */
    private static List<BaseActivity> activities;

    @SuppressWarnings("WrongConstant")
    public static DataRequest<DataResult> createPriceProvider(Context context, int batchDlgObject)
    {
        DataRequest<DataResult>[] requests = new DataRequest[2];
        boolean addRequests = false;

        if (context instanceof BaseActivity)
        {
            synchronized (PriceProviderFactory.class)
            {
                // Only the first fetch is guarded by the class lock; the iteration below runs
                // outside it.
                if (activities == null)
                {
                    activities = ((BaseApplication) ((Activity) context).getApplication()).getActivityStack();
                }
            }

            if (!StringUtils.isEmpty(activities))
            {
                for (BaseActivity activity : activities)
                {
                    // Matches by identity, so only the exact context object on the stack counts.
                    if (activity == context)
                    {
                        requests = ((BaseActivity) context).getRequests();
                        addRequests = requests[0] != null;
                        break;
                    }
                }
            }
        }

        if (!addRequests)
        {
            requests[0] = new HttpDataCapture(new WeakReference<>(context));
            requests[1] = new OrderRequest(new WeakReference<>(context));
        }

        // Example: 3 always gives requests[0], and 2 gives requests[1]. Any other value, such as
        // 1, gives requests[1] in offline mode and requests[0] otherwise.
        return batchDlgObject == 3 ?
                requests[0] :
                BaseApplication.isOfflineMode() || batchDlgObject == 2 ?
                        requests[1] : requests[0];
    }

    public static List<BaseActivity> getActivities()
    {
        return activities;
    }
}
