package com.sylavik.dlna.dmr;

public class MetoGenaEventBrocastFactory {

}
