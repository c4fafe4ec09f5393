/*
 * Deprecated alias of BattlefieldBadCompany2Server whose constructor uses the address port as the
 * query port and logs a warning.
 */
package net.obbebex.gameserver.dice;

import java.net.InetSocketAddress;

import org.apache.commons.logging.LogFactory;

/**
 * @deprecated Use {@link BattlefieldBadCompany2Server}
 */
@Deprecated
public class BattlefieldBadCompany2 extends BattlefieldBadCompany2Server {

	public BattlefieldBadCompany2(final InetSocketAddress address) {
		super(address);

		LogFactory.getLog(getClass()).warn("Use of deprecated class BattlefieldBadCompany2");
	}

}
