// Stand-in for Realm Java's RealmObjectProxy, the interface of generated managed proxies. The
// in-memory store keeps the model classes themselves, so no class implements it here.
package io.realm.internal;

public interface RealmObjectProxy {
    /**
     * Realm Java's interface also declares realmGet$proxyState, which this stub leaves out.
     */
    void realm$injectObjectContext();
}
