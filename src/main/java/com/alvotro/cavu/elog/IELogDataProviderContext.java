package com.alvotro.cavu.elog;

/**
 * Holder of the shared event log data provider; the provider is null while none is running.
 */
public interface IELogDataProviderContext {
	public IELogDataProvider getELogDataProvider();
}
