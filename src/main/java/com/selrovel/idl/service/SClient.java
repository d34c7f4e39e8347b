package com.selrovel.idl.service;

/**
 * Marks an IDL service interface: ServiceFactory makes an RPC client of it.
 */
public interface SClient {
}
