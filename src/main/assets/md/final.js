// Injected last: the page may now use md and the modules.
document.dispatchEvent(new Event('mdready'));
