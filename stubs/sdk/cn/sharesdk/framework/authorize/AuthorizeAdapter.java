// Stand-in for ShareSDK's AuthorizeAdapter: with the real SDK an app extends it to change the
// authorization page. The stand-in shows no such page (Platform.authorize asks the provider for a
// token directly), so there is nothing to change.
package cn.sharesdk.framework.authorize;

public class AuthorizeAdapter {
}
