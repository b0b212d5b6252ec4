package au.com.mivonix.franchise.webservices.objects;

/**
 * FAQ content kept by NoQ; nothing reads its members.
 */
public class AppFaqStructure {
}
