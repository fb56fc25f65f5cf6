/*
 * Supplies a store name String: get pulls a Context from the injected source and passes it to
 * StoreModule.storeName. provideStore is static, so code holding a Context can call it directly. A
 * null name is passed to Checks.requireNonNull with the given message.
 */
package storage;

import android.content.Context;

public final class ContextStoreFactory implements provision.ProvidingFactory<String> {
    private final inject.InstanceSource<Context> contextProvider;

    public ContextStoreFactory(inject.InstanceSource<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextStoreFactory create(inject.InstanceSource<Context> contextProvider) {
        return new ContextStoreFactory(contextProvider);
    }

    public static String provideStore(Context context) {
        return provision.Checks.requireNonNull(StoreModule.storeName(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Nothing is cached, so each call fetches a fresh Context and recomputes the name.
     */
    @Override
    public String get() {
        return provideStore(this.contextProvider.get());
    }
}
