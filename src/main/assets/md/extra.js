// Tells the page that it runs in the app.
md.platform = 'android';
