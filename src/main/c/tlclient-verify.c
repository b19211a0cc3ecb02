/*
 * tlclient-verify.exe: the applet's helper on Windows. Exits 0 when Windows
 * has a default handler for the client's MIME type, 1 otherwise.
 */
#include <windows.h>
#include <shlwapi.h>

#define CONTENT_TYPE_KEY "MIME\\Database\\Content Type\\" \
    "application/vnd.cendio.thinlinc.clientconf"

int main(void)
{
    char extension[MAX_PATH];
    char command[4 * MAX_PATH];
    DWORD extensionsize = sizeof(extension);
    DWORD commandsize = sizeof(command);

    /* The file extension registered for the MIME type */
    if (SHGetValueA(HKEY_CLASSES_ROOT, CONTENT_TYPE_KEY, "Extension", NULL,
		    extension, &extensionsize) != ERROR_SUCCESS)
	return 1;

    /* The command that opens files with that extension */
    if (AssocQueryStringA(0, ASSOCSTR_COMMAND, extension, "open",
			  command, &commandsize) != S_OK)
	return 1;

    return 0;
}
