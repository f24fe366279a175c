/*
 * Device for an unconnected printer port; the byte constructor logs it once.
 */
package peripheral;

import hal8999.core.host.io.Device;
import hal8999.util.Log;

public final class NullPrinter implements Device
{
	NullPrinter()
	{
	}

	public NullPrinter(byte unused)
	{
		Log.info("PRN", "== PRINTER ==");
	}

	public final String getName()
	{
		return "PRN : == NC ==";
	}
}
