/*
 * Device for an unconnected bus slot; the byte constructor logs it once.
 */
package peripheral;

import hal8999.core.host.io.Device;
import hal8999.util.Log;

public final class NullBus implements Device
{
	NullBus()
	{
	}

	public NullBus(byte unused)
	{
		Log.info("BUS", "== Null Board ==");
	}

	public final String getName()
	{
		return "BUS : == NC ==";
	}
}
