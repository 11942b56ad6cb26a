0/5.pak
1/5.s
