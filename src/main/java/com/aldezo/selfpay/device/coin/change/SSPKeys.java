/*
 * Holds seven public long fields with no behaviour of their own.
 */
package com.aldezo.selfpay.device.coin.change;

public class SSPKeys 
{
	public long Modulus;
	public long Generator;
	public long KeyHost;
	public long FixedKey;
	public long HostRandom;	
	public long HostInter;	
	public long SlaveInterKey;
}
